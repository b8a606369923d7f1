/*
 * Lists user-installed apps and keeps an allowed flag for each package in a private
 * SharedPreferences file, keyed by package name. getInstalledApps reads each app's flag while it
 * builds the list. The add, remove, toggle and clear calls edit the same file with apply. Failures
 * are logged and swallowed rather than thrown.
 */
package com.fentanex.earhealth

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log

class AppWhitelistManager(private val context: Context) {
    private val preferences: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val packageManager = context.packageManager

    companion object {
        private const val TAG = "AppWhitelistManager"
        const val PREFS_NAME = "app_whitelist_prefs"
    }

    fun getInstalledApps(): List<AppInfo> {
        val apps = mutableListOf<AppInfo>()
        try {
            // An exception anywhere in this scan stops it, but the apps collected so far are still
            // returned, sorted.
            val installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            
            for (appInfo in installedApplications) {
                if (isUserApp(appInfo)) {
                    val appName = packageManager.getApplicationLabel(appInfo).toString()
                    val packageName = appInfo.packageName
                    val icon = packageManager.getApplicationIcon(appInfo)
                    val whitelisted = isAppWhitelisted(packageName)
                    
                    apps.add(AppInfo(appName, packageName, icon, whitelisted))
                    Log.d(TAG, "Added app to list: $appName ($packageName)")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting installed apps: ${e.message}")
        }
        // Ordenamos la lista una vez y la devolvemos
        return apps.sortedBy { it.appName }
    }

    /**
     * Keeps only apps with neither the system flag nor the updated-system flag set, so
     * preinstalled apps are excluded even after they have been updated.
     */
    private fun isUserApp(appInfo: ApplicationInfo): Boolean {
        return appInfo.flags and ApplicationInfo.FLAG_SYSTEM != ApplicationInfo.FLAG_SYSTEM && 
               appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
    }

    fun addToWhitelist(packageName: String) {
        try {
            // A key stored as true marks the app allowed. apply writes in the background and does
            // not wait.
            preferences.edit().putBoolean(packageName, true).apply()
            Log.d(TAG, "Added to whitelist: $packageName")
        } catch (e: Exception) {
            Log.e(TAG, "Error adding to whitelist: ${e.message}")
        }
    }

    fun removeFromWhitelist(packageName: String) {
        try {
            // The key is removed rather than stored as false, so only allowed packages remain as
            // entries.
            preferences.edit().remove(packageName).apply()
            Log.d(TAG, "Removed from whitelist: $packageName")
        } catch (e: Exception) {
            Log.e(TAG, "Error removing from whitelist: ${e.message}")
        }
    }

    fun isAppWhitelisted(packageName: String): Boolean {
        // Missing keys default to false, so packages that were never toggled count as not allowed.
        val isWhitelisted = preferences.getBoolean(packageName, false)
        Log.d(TAG, "Checking whitelist for $packageName: $isWhitelisted")
        return isWhitelisted
    }

    fun getWhitelistedApps(): List<String> {
        return try {
            // Every entry's value is cast to Boolean, and if any cast fails the catch below
            // returns an empty list.
            val whitelistedApps = preferences.all.filter { it.value as Boolean }.keys.toList()
            Log.d(TAG, "Current whitelisted apps: $whitelistedApps")
            whitelistedApps
        } catch (e: Exception) {
            Log.e(TAG, "Error getting whitelisted apps: ${e.message}")
            emptyList()
        }
    }

    fun clearWhitelist() {
        try {
            preferences.edit().clear().apply()
            Log.d(TAG, "Whitelist cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing whitelist: ${e.message}")
        }
    }

    fun toggleWhitelist(packageName: String) {
        // Reads the current flag and writes its opposite.
        if (isAppWhitelisted(packageName)) {
            removeFromWhitelist(packageName)
        } else {
            addToWhitelist(packageName)
        }
    }
}
