/*
 * Runs in the background and, once a second on the main thread, lowers the music stream to the
 * percentage limit saved by MainActivity while headphones are attached. Each tick first checks for
 * a headphone output. It then asks usage stats for the most recently used package and skips the
 * clamp when AppWhitelistManager reports that package as whitelisted. Otherwise it compares the
 * stream volume with the limit. The runnable posts itself again after each tick until onDestroy
 * removes it.
 */
package com.fentanex.earhealth

import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log

class VolumeMonitorService : Service() {
    private lateinit var audioManager: AudioManager
    private lateinit var handler: Handler
    /**
     * Delay between ticks, in milliseconds.
     */
    private val checkInterval = 1000L
    private lateinit var whitelistManager: AppWhitelistManager

    /**
     * Posts itself again after each check, so a single post keeps the loop going until
     * removeCallbacks.
     */
    private val volumeMonitorRunnable = object : Runnable {
        override fun run() {
            checkAndAdjustVolume()
            handler.postDelayed(this, checkInterval)
        }
    }

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        handler = Handler(Looper.getMainLooper())
        whitelistManager = AppWhitelistManager(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handler.post(volumeMonitorRunnable)
        // START_STICKY asks the system to recreate the service after it is killed, which reaches
        // onStartCommand again and restarts the loop.
        return START_STICKY
    }

    private fun checkAndAdjustVolume() {
        try {
            if (!areHeadphonesConnected()) {
                Log.d("VolumeMonitorService", "No headphones connected, skipping volume check")
                return
            }

            val currentApp = getCurrentForegroundApp()
            // A null package, returned when usage access is missing or no usage is recorded, does
            // not skip the clamp.
            if (currentApp != null && whitelistManager.isAppWhitelisted(currentApp)) {
                Log.d("VolumeMonitorService", "App is whitelisted: $currentApp, skipping volume check")
                return
            }

            // Reads the limit that MainActivity saves in "VolumeSettings" under "volumeLimit". When
            // no value is stored, the limit is 60%, as on the main screen.
            val sharedPreferences = getSharedPreferences("VolumeSettings", Context.MODE_PRIVATE)
            val userVolumeLimit = sharedPreferences.getInt("volumeLimit", 60)

            val maxSystemVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Integer math truncates: a maximum of 15 and a limit of 60 give 9, and a limit of 5
            // with a maximum of 15 gives 0.
            val maxAllowedVolume = (maxSystemVolume * userVolumeLimit) / 100

            Log.d("VolumeMonitorService", """
                Current volume: $currentVolume
                Max system volume: $maxSystemVolume
                User limit: $userVolumeLimit%
                Max allowed volume: $maxAllowedVolume
            """.trimIndent())

            // A volume at or below the cap is left alone, so this check only ever lowers the
            // volume.
            if (currentVolume > maxAllowedVolume) {
                audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    maxAllowedVolume,
                    0
                )
                Log.d("VolumeMonitorService", "Volume adjusted to: $maxAllowedVolume")
            }
        } catch (e: Exception) {
            // A failure in one tick is logged and not rethrown, so run() still reaches postDelayed
            // and the loop continues.
            Log.e("VolumeMonitorService", "Error in checkAndAdjustVolume: ${e.message}")
        }
    }

    private fun areHeadphonesConnected(): Boolean {
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // Wired headphones/headsets, Bluetooth A2DP/SCO and USB headsets count as headphones
        return devices.any { device ->
            device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            device.type == AudioDeviceInfo.TYPE_USB_HEADSET
        }
    }

    private fun getCurrentForegroundApp(): String? {
        val usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        return try {
            // Requests the last day's usage of each app, which stays empty until the user grants
            // this app usage access in the system settings.
            val now = System.currentTimeMillis()
            val usageStats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, now - DateUtils.DAY_IN_MILLIS, now)
            if (!usageStats.isEmpty()) {
                // Get the package name of the most recently used app, the one in the foreground
                val packageName = usageStats.maxBy { it.lastTimeUsed }.packageName
                if (packageName != null) {
                    Log.d("VolumeMonitorService", "Current foreground app: $packageName")
                }
                packageName
            } else null
        } catch (e: SecurityException) {
            Log.e("VolumeMonitorService", "Error getting foreground app: ${e.message}")
            // Returning null here means no whitelist lookup is made, so the limit still applies.
            null
        }
    }

    /**
     * The service is started, not bound, so no binder is returned.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(volumeMonitorRunnable)
    }
}
