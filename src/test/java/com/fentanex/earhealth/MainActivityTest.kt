/*
 * Tests the main screen's volume limit slider, the warning dialog for limits above sixty, and the
 * headphone status line. Each test starts through Launcher.launch, so the service the activity
 * starts also runs. touchBar sends real down, move and up events, so the bar's tracking callbacks
 * fire as they would for a finger. Limits are read back from the VolumeSettings preferences, and
 * dialogs come from ShadowDialog.
 */
package com.fentanex.earhealth

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.MotionEvent
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun Activity.textColor(id: Int) = requireViewById<TextView>(id).currentTextColor
    /**
     * A result of -1 means nothing has been saved under volumeLimit.
     */
    private fun Activity.savedLimit() =
        getSharedPreferences("VolumeSettings", Context.MODE_PRIVATE).getInt("volumeLimit", -1)

    /**
     * Touches the bar where the thumb stands at the first percentage, moves the finger to each of
     * the others and lifts it at the last, as a user's tap or drag does.
     */
    private fun Activity.touchBar(vararg percents: Int) {
        val bar = requireViewById<SeekBar>(R.id.volumeSeekBar)
        // This maps a percentage to an x position inside the bar's padding. For example, 50% on a
        // bar 200 wide with padding 10 on each side gives 10 + 180 × 0.5 = 100. The y position is
        // the bar's vertical middle.
        val touch = { action: Int, percent: Int ->
            val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * percent / 100f
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
        }
        touch(MotionEvent.ACTION_DOWN, percents.first())
        percents.drop(1).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, percents.last())
        // Idling runs work posted to the main looper, such as showing the warning dialog, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun warningDialog(): AlertDialog {
        // The cast fails if the latest dialog is not an AlertDialog. The title check confirms it
        // is the volume warning and not some other dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Volume Warning",
            dialog.requireViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        return dialog
    }

    @Test
    fun startShowsDefaultLimitAndNoHeadphones() {
        val activity = Launcher.launch()
        // No output device is set up, so the defaults show: a 60% limit and no headphones.
        assertEquals("60%", activity.text(R.id.volumeText))
        assertEquals("Headphones: Not Connected", activity.text(R.id.statusText))
    }

    @Test
    fun limitUpToSixtyIsSavedShownAndRestored() {
        val activity = Launcher.launch()
        activity.touchBar(50)
        assertEquals(50, activity.savedLimit())
        assertEquals("50%", activity.text(R.id.volumeText))
        assertEquals(activity.getColor(R.color.primary_text), activity.textColor(R.id.volumeText))
        // A second launch must read the saved 50, which shows the limit persists.
        assertEquals("50%", Launcher.launch().text(R.id.volumeText))
    }

    @Test
    fun limitAboveSixtyAsksOnceOnEveryDragAndYesKeepsIt() {
        val activity = Launcher.launch()
        // The drag passes 80, then 90, then lifts at 100.
        activity.touchBar(80, 90, 100)
        val bar = activity.requireViewById<SeekBar>(R.id.volumeSeekBar)
        // While the dialog waits, nothing is saved and the bar sits at 12. After Yes it reads 16
        // with 80 saved, so each step is five percent and 12 stands for 60.
        assertEquals(12, bar.progress)
        assertEquals(-1, activity.savedLimit())
        // Only one dialog appears, even though three positions in the drag were above sixty.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val dialog = warningDialog()
        assertEquals("Yes, I understand", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(16, bar.progress)
        // Yes keeps 80, the first value in the drag, not 100 where the finger lifted.
        assertEquals(80, activity.savedLimit())
        assertEquals("80%", activity.text(R.id.volumeText))
        assertEquals(activity.getColor(R.color.warning_color), activity.textColor(R.id.volumeText))

        // A new drag above sixty asks again, with a fresh dialog, and pulls the bar back to 12
        // even though 80 is already confirmed.
        activity.touchBar(90)
        assertNotSame(dialog, warningDialog())
        assertEquals(12, bar.progress)
    }

    @Test
    fun noKeepsSixty() {
        val activity = Launcher.launch()
        activity.touchBar(100)
        val no = warningDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("No, keep it safe", no.text)
        no.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // No saves 60 explicitly, rather than leaving volumeLimit unset.
        assertEquals(60, activity.savedLimit())
        assertEquals("60%", activity.text(R.id.volumeText))
    }

    @Test
    fun headphonesAtStartAreShownAndMusicIsLoweredToLimit() {
        // Music starts at 12 of 15. With the default 60% limit, launching lowers it to 15 × 60 /
        // 100 = 9.
        val audioManager = setAudio(AudioDeviceInfo.TYPE_WIRED_HEADSET, 12)
        val activity = Launcher.launch()
        assertEquals("Headphones: Connected", activity.text(R.id.statusText))
        assertEquals(activity.getColor(R.color.accent_color), activity.textColor(R.id.statusText))
        assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun headphonesPluggedLaterAreShownUntilUnplugged() {
        // Null means no output device exists at launch, so the status must start as not connected.
        val audioManager = setAudio(null, 5)
        val activity = Launcher.launch()
        val usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build()
        shadowOf(audioManager).addOutputDevice(usb, true)
        // Idling is needed for the device change to reach the status text before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Headphones: Connected", activity.text(R.id.statusText))
        shadowOf(audioManager).removeOutputDevice(usb, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Headphones: Not Connected", activity.text(R.id.statusText))
    }
}
