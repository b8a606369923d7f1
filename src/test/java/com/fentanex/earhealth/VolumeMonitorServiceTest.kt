/*
 * Tests that one check by VolumeMonitorService lowers music to the saved limit. The helper saves a
 * 40% limit and sets music to 12 of 15. It can also add daily usage stats in which the given
 * package was used last. It then creates and starts the service without any activity and idles the
 * main looper before reading the volume. Volume stays at 12 without headphones, and also when the
 * most recently used package is whitelisted.
 */
package com.fentanex.earhealth

import android.app.usage.UsageStatsManager
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class VolumeMonitorServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Saves a 40% limit as the main screen does, starts the service and runs its first check. */
    private fun musicVolumeAfterOneCheck(outputType: Int?, foregroundPackage: String? = null): Int {
        // commit writes synchronously, so the limit is stored before the service is created.
        app.getSharedPreferences("VolumeSettings", Context.MODE_PRIVATE)
            .edit().putInt("volumeLimit", 40).commit()
        val audioManager = setAudio(outputType, 12)
        if (foregroundPackage != null) {
            // Today's usage: the launcher was used before the foreground app.
            val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
            // The foreground package gets the later last-used time, 2000 against 1000. Time stamps
            // from 0 to Long.MAX_VALUE cover any query window.
            for ((used, packageName) in listOf(1000L to "com.example.launcher", 2000L to foregroundPackage)) {
                usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                    .setPackageName(packageName).setLastTimeUsed(used)
                    .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).build())
            }
        }
        Robolectric.buildService(VolumeMonitorService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    @Test
    fun lowersMusicToSavedLimitWithHeadphones() {
        // 15 * 40 / 100 = 6
        assertEquals(6, musicVolumeAfterOneCheck(AudioDeviceInfo.TYPE_WIRED_HEADSET, "com.example.player"))
    }

    @Test
    fun leavesMusicAloneWithoutHeadphones() {
        // A built-in speaker is the only output, and no usage stats are added.
        assertEquals(12, musicVolumeAfterOneCheck(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER))
    }

    @Test
    fun leavesMusicAloneForWhitelistedForegroundApp() {
        // Whitelisting happens before the service starts, so its first check sees the entry.
        AppWhitelistManager(app).addToWhitelist("com.example.player")
        assertEquals(12, musicVolumeAfterOneCheck(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "com.example.player"))
    }
}
