package com.fentanex.earhealth

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The start. Robolectric stands in for the phone: this class does the launcher's part, starting
 * the manifest's MAIN/LAUNCHER activity and the services that it starts, then prints the main
 * screen. Run it with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = launch()
        println(activity.requireViewById<TextView>(R.id.volumeText).text)
        println(activity.requireViewById<TextView>(R.id.statusText).text)
        println("[" + activity.requireViewById<TextView>(R.id.whitelistButton).text + "]")
    }

    companion object {
        /** Resolves the launcher activity from a MAIN/LAUNCHER intent and takes it to resumed. */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.packageName)
            val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
            intent.setClassName(info.packageName, info.name)
            val activity = Robolectric
                .buildActivity(Class.forName(info.name).asSubclass(Activity::class.java), intent)
                .setup().get()
            // Robolectric only records startService: the system's part is to create and start it.
            val started = shadowOf(app).nextStartedService ?: return activity
            Robolectric.buildService(
                Class.forName(started.component!!.className).asSubclass(Service::class.java), started
            ).create().startCommand(0, 1)
            return activity
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Launcher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
