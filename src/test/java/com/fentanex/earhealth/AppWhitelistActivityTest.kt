/*
 * Checks that the main screen's whitelist button opens a screen that lists user apps only, and
 * that each row's switch edits AppWhitelistManager directly. The test installs fake packages
 * through the shadow package manager and whitelists one of them. It then opens the main screen
 * with Launcher.launch and feeds the start intent recorded by the click into a built activity.
 * Finally it pumps the main looper until rows arrive and checks their order, labels, switch
 * states, toggling and the home item.
 */
package com.fentanex.earhealth

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppWhitelistActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The flags are stored as given. With the default 0 a package has neither system flag, so the
     * expected list treats it as a user app.
     */
    private fun install(packageName: String, label: String, flags: Int = 0) {
        val info = PackageInfo()
        info.packageName = packageName
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = packageName
        info.applicationInfo!!.nonLocalizedLabel = label
        info.applicationInfo!!.flags = flags
        shadowOf(app.packageManager).installPackage(info)
    }

    @Test
    fun buttonOpensListOfUserAppsWhoseSwitchesEditTheWhitelist() {
        install("com.example.zebra", "Zebra")
        install("com.example.apple", "apple")
        // This package and the next carry FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP, and neither
        // appears among the expected names.
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM)
        install("com.example.updated", "Updated", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
        val whitelist = AppWhitelistManager(app)
        // Whitelisting happens before the screen opens, so the apple row must start switched on.
        whitelist.addToWhitelist("com.example.apple")

        val main = Launcher.launch()
        main.requireViewById<TextView>(R.id.whitelistButton).performClick()
        // Robolectric only records the intent from the click. Building the activity from that
        // intent is what actually opens the screen.
        val intent = shadowOf(main).nextStartedActivity
        val activity = Robolectric.buildActivity(AppWhitelistActivity::class.java, intent).setup().get()
        val list = activity.requireViewById<RecyclerView>(R.id.recyclerView)
        // The apps load on a worker thread, then reach the adapter on the main thread.
        val deadline = System.currentTimeMillis() + 5000
        // The loop stops once any item arrives or after five seconds. If nothing loads, the
        // assertions below fail rather than hang.
        while (list.adapter!!.itemCount == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // These are laid-out child views, so the checks read what the rows display rather than
        // what the adapter holds.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        val names = rows.map { it.requireViewById<TextView>(R.id.appName).text.toString() }
        // The app's own package is a user app too; the sort is case-sensitive.
        assertEquals(listOf("EarHealth", "Zebra", "apple"), names)
        val zebra = rows[names.indexOf("Zebra")]
        assertEquals("com.example.zebra", zebra.requireViewById<TextView>(R.id.packageName).text.toString())
        val appleSwitch = rows[names.indexOf("apple")].requireViewById<SwitchMaterial>(R.id.appSwitch)
        val zebraSwitch = zebra.requireViewById<SwitchMaterial>(R.id.appSwitch)
        assertTrue(appleSwitch.isChecked)
        assertFalse(zebraSwitch.isChecked)

        // Each click must write to the stored whitelist at once. Only set equality is asserted,
        // because the order of the returned list is not checked.
        zebraSwitch.performClick()
        assertEquals(setOf("com.example.apple", "com.example.zebra"), whitelist.getWhitelistedApps().toSet())
        appleSwitch.performClick()
        assertEquals(listOf("com.example.zebra"), whitelist.getWhitelistedApps())

        // Clicking the home item must finish the whitelist screen.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }
}
