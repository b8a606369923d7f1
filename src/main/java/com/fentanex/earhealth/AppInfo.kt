/*
 * One installed app's label, package, icon and whitelist flag for listing.
 */
package com.fentanex.earhealth

import android.graphics.drawable.Drawable

data class AppInfo(
    val appName: String,
    val packageName: String,
    val icon: Drawable,
    var isWhitelisted: Boolean = false
)
