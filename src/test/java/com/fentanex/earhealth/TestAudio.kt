package com.fentanex.earhealth

import android.content.Context
import android.media.AudioManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** Sets the output device (none when null) and the music volume, of 15, that the app finds. */
fun setAudio(outputType: Int?, musicVolume: Int): AudioManager {
    val audioManager =
        RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
    shadowOf(audioManager).setOutputDevices(
        listOfNotNull(outputType?.let { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
    )
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0)
    return audioManager
}
