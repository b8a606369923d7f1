package com.fentanex.earhealth

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsDefaultLimitAndNoHeadphones() {
        val activity = Launcher.launch()
        assertEquals("60%", activity.requireViewById<TextView>(R.id.volumeText).text.toString())
        assertEquals("Headphones: Not Connected",
            activity.requireViewById<TextView>(R.id.statusText).text.toString())
    }
}
