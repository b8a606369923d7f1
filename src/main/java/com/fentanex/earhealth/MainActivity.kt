/*
 * Lets the user pick a headphone volume cap from 0% to 100% in 5% steps, stores it in the
 * "VolumeSettings" preferences, and lowers the music stream to it while headphones are attached.
 * Device callbacks, headset and Bluetooth broadcasts, and onResume all lead to
 * checkHeadphonesStatus, which refreshes the status line and, when headphones are present, calls
 * checkAndAdjustVolume. A limit above 60% needs a confirmation dialog first, and two flags track
 * that dialog. onCreate also starts VolumeMonitorService, which reads the same stored limit.
 */
package com.fentanex.earhealth

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MainActivity : AppCompatActivity() {
    private lateinit var volumeSeekBar: SeekBar
    private lateinit var volumeText: TextView
    private lateinit var statusText: TextView
    private lateinit var whitelistButton: MaterialButton
    private lateinit var audioManager: AudioManager
    /**
     * Set only by checkHeadphonesStatus; checkAndAdjustVolume does nothing while it is false.
     */
    private var isHeadsetConnected = false
    /**
     * Becomes true when the user confirms the dialog and is reset at the start of every drag, so
     * each new drag past 60% asks again.
     */
    private var isWarningAccepted = false
    /**
     * Allows only one dialog at a time: it is set when the dialog is built and cleared by the
     * dialog's dismiss listener.
     */
    private var isWarningShowing = false
    /**
     * The percent above which the dialog appears and the text turns to the warning color. It is
     * also the default stored limit and the value the bar snaps back to (60 / 5 = progress 12).
     */
    private val DANGEROUS_VOLUME_THRESHOLD = 60
    
    /**
     * The handler ignores the passed arrays and recounts all current outputs instead.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            checkHeadphonesStatus()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            checkHeadphonesStatus()
        }
    }
    
    private val headphoneReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_HEADSET_PLUG -> {
                    // -1 is the fallback when the broadcast has no "state" extra, and such
                    // broadcasts are ignored.
                    val state = intent.getIntExtra("state", -1)
                    if (state != -1) {
                        checkHeadphonesStatus()
                    }
                }
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    checkHeadphonesStatus()
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    checkHeadphonesStatus()
                }
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initializeViews()
        setupAudioManager()
        setupVolumeSeekBar()
        setupWhitelistButton()
        // Must run after setupAudioManager because it uses audioManager.
        registerAudioCallbacks()
        startVolumeMonitoringService()
    }

    private fun initializeViews() {
        volumeSeekBar = findViewById(R.id.volumeSeekBar)
        volumeText = findViewById(R.id.volumeText)
        statusText = findViewById(R.id.statusText)
        whitelistButton = findViewById(R.id.whitelistButton)
    }

    private fun setupAudioManager() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    
    private fun setupWhitelistButton() {
        whitelistButton.setOnClickListener {
            val intent = Intent(this, AppWhitelistActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setupVolumeSeekBar() {
        // Each step is 5%, so progress 0..20 maps to 0%..100%.
        volumeSeekBar.max = 20
        val savedLimit = getSharedPreferences("VolumeSettings", Context.MODE_PRIVATE)
            .getInt("volumeLimit", DANGEROUS_VOLUME_THRESHOLD)
        // This is integer division: a stored 75 gives progress 15. A value that is not a multiple
        // of 5 is rounded down on the bar, while the text shows the exact stored value.
        volumeSeekBar.progress = savedLimit / 5
        updateVolumeText(savedLimit)

        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val percentageLimit = progress * 5
                // Only user drags are gated. Progress set from code, by the snap-back or the
                // dialog buttons, arrives with fromUser false and only redraws the text.
                if (fromUser && percentageLimit > DANGEROUS_VOLUME_THRESHOLD && !isWarningAccepted) {
                    // Further moves of the same drag while the dialog is open only snap back.
                    if (!isWarningShowing) showVolumeWarningDialog(percentageLimit)
                    // This setter re-enters onProgressChanged with fromUser false, which shows 60%
                    // in the text; nothing is saved until the dialog is answered.
                    seekBar?.progress = DANGEROUS_VOLUME_THRESHOLD / 5
                    return
                }

                updateVolumeText(percentageLimit)
                if (fromUser) {
                    // The limit must be saved before checkAndAdjustVolume, because that method
                    // reads it back from preferences.
                    saveVolumeLimit(percentageLimit)
                    checkAndAdjustVolume()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isWarningAccepted = false
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * The dialog cannot be cancelled by the back key or an outside tap, so one of the two buttons
     * always decides the stored limit.
     */
    private fun showVolumeWarningDialog(requestedVolume: Int) {
        isWarningShowing = true
        MaterialAlertDialogBuilder(this)
            .setTitle("Volume Warning")
            .setMessage("Setting the volume above 60% can cause permanent hearing damage. Are you sure you want to continue?")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("Yes, I understand") { _, _ ->
                isWarningAccepted = true
                // Setting progress fires onProgressChanged with fromUser false. The limit is then
                // saved and the stream volume re-checked against it.
                volumeSeekBar.progress = requestedVolume / 5
                saveVolumeLimit(requestedVolume)
                updateVolumeText(requestedVolume)
                checkAndAdjustVolume()
            }
            .setNegativeButton("No, keep it safe") { _, _ ->
                volumeSeekBar.progress = DANGEROUS_VOLUME_THRESHOLD / 5
                // Both buttons save the limit and then re-check the volume, so the stored limit
                // and the stream volume agree after either answer.
                saveVolumeLimit(DANGEROUS_VOLUME_THRESHOLD)
                updateVolumeText(DANGEROUS_VOLUME_THRESHOLD)
                checkAndAdjustVolume()
            }
            .setCancelable(false)
            .setOnDismissListener { isWarningShowing = false }
            .show()
    }

    private fun registerAudioCallbacks() {
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null)

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_HEADSET_PLUG)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        registerReceiver(headphoneReceiver, filter)

        // Reads the current devices right away, so the status text is set when the screen opens.
        checkHeadphonesStatus()
    }

    private fun checkHeadphonesStatus() {
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // Wired headsets/headphones, Bluetooth SCO/A2DP and USB headsets count as headphones
        isHeadsetConnected = devices.any { device ->
            device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            device.type == AudioDeviceInfo.TYPE_USB_HEADSET
        }
        
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise, so the views are only touched on the main thread.
        runOnUiThread {
            updateHeadphoneStatus(isHeadsetConnected)
            if (isHeadsetConnected) {
                checkAndAdjustVolume()
            }
        }
    }

    private fun startVolumeMonitoringService() {
        val serviceIntent = Intent(this, VolumeMonitorService::class.java)
        startService(serviceIntent)
    }

    private fun saveVolumeLimit(limit: Int) {
        getSharedPreferences("VolumeSettings", Context.MODE_PRIVATE)
            .edit()
            .putInt("volumeLimit", limit)
            .apply()
    }

    private fun checkAndAdjustVolume() {
        if (!isHeadsetConnected) return

        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxSystemVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // For example, volume 10 of a maximum of 15 gives 66, truncated from 66.7.
        val currentVolumePercentage = (currentVolume.toFloat() / maxSystemVolume * 100).toInt()

        val limitPercentage = getSharedPreferences("VolumeSettings", Context.MODE_PRIVATE)
            .getInt("volumeLimit", DANGEROUS_VOLUME_THRESHOLD)

        // With a 60% limit and a maximum of 15, 66 > 60, so the stream is set to (15 * 60 /
        // 100f).toInt() = 9. Flags 0 means no volume UI or sound is shown.
        if (currentVolumePercentage > limitPercentage) {
            val newVolume = (maxSystemVolume * limitPercentage / 100f).toInt()
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
        }
    }

    private fun updateVolumeText(percentage: Int) {
        volumeText.text = "$percentage%"
        volumeText.setTextColor(
            ContextCompat.getColor(
                this, 
                if (percentage > DANGEROUS_VOLUME_THRESHOLD) R.color.warning_color 
                else R.color.primary_text
            )
        )
    }

    private fun updateHeadphoneStatus(connected: Boolean) {
        statusText.setTextColor(ContextCompat.getColor(this, 
            if (connected) R.color.accent_color else R.color.secondary_text))
        statusText.text = getString(R.string.headphones_status, 
            if (connected) "Connected" else "Not Connected")
    }

    /**
     * Re-checks on return, so a volume raised while the screen was in the background is lowered
     * once it is visible again.
     */
    override fun onResume() {
        super.onResume()
        checkHeadphonesStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes both registrations made in registerAudioCallbacks.
        unregisterReceiver(headphoneReceiver)
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
    }
}
