/*
 * Tracks which audio route is active (cast, wired headset or built-in device), routes volume reads
 * and writes to either the music stream or the cast controller, and saves the resulting level per
 * route in PlayerSettings. Every change method ends with storeVolume, whose defaults read the
 * route and level at call time. When the route changes, onDeviceChanged restores the level last
 * saved for the new route and passes it to the listener. Construction saves the current level at
 * once, so the starting route has a value.
 */
package app.volume

import android.content.Context
import android.media.AudioManager
import app.horizon.player.listener.PlaybackPositionListener
import app.volume.AudioDeviceType.CAST_DEVICE
import app.volume.AudioDeviceType.DEVICE
import app.volume.AudioDeviceType.HEADSET
import player.settings.PlayerSettings
import kotlin.math.roundToInt

internal class VolumeController2(
    val context: Context,
    private val volumeListener: PlaybackPositionListener? = null,
) : DeviceChangeListener {

    private val audioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    private val castController: VolumeController by lazy {
        VolumeController(audioManager, this)
    }
    private val settingsStore: PlayerSettings by lazy {
        PlayerSettings(context)
    }

    init {
        storeVolume()
    }

    fun increaseVolume() {
        if (deviceType != CAST_DEVICE) {
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
            )
        } else {
            castController.adjustVolume(VolumeDirection.RAISE)
        }

        // Runs after the adjustment, so the saved value is the new level and not the old one.
        storeVolume()
    }

    fun decreaseVolume() {
        if (deviceType != CAST_DEVICE) {
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
            )
        } else {
            castController.adjustVolume(VolumeDirection.LOWER)
        }

        storeVolume()
    }

    fun setVolumeLevel(value: Double) {
        if (deviceType != CAST_DEVICE) {
            // The value is a fraction of the maximum stream index. For example, 0.5 with a maximum
            // of 15 gives 7.5, which rounds to 8.
            val volume = (value * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).roundToInt()
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        } else {
            castController.setVolume(value)
        }

        storeVolume()
    }

    val volumeLevel: Double
        get() {
            return if (deviceType != CAST_DEVICE) {
                // Returns the index as a fraction of the maximum, so 8 of 15 reads back as about
                // 0.533.
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            } else {
                castController.getVolume()
            }
        }

    val castVolumeListener: (Double) -> Unit
        get() = castController.volumeLevel as (Double) -> Unit

    val castMuteListener: (Boolean) -> Unit
        get() = castController.headsetState as (Boolean) -> Unit

    /**
     * Each route writes to its own key, so the levels for headset, device and cast stay
     * independent of one another.
     */
    fun storeVolume(type : AudioDeviceType = deviceType, volume : Double = volumeLevel) {
        when (type) {
            DEVICE -> {
                settingsStore.put("DEVICE_VOLUME_VALUE", volume.toFloat())
            }
            HEADSET -> {
                settingsStore.put("HEADSET_VOLUME_VALUE", volume.toFloat())
            }
            CAST_DEVICE -> {
                settingsStore.put("EXTERNAL_DEVICE_VOLUME_VALUE", volume.toFloat())
            }
        }
    }

    /**
     * Checks run in order of precedence: the cast controller's state wins over a wired headset,
     * which wins over the built-in output.
     */
    val deviceType: AudioDeviceType
        get() {
            return if (castController.isHeadsetPlugged()) {
                CAST_DEVICE
            } else if (audioManager.isWiredHeadsetOn) {
                HEADSET
            } else {
                DEVICE
            }
        }

    /**
     * A stored value of -1 means nothing has been saved yet, so the current level is left alone.
     * setVolumeLevel stores again after it applies the level, and on non-cast routes it saves the
     * level as read back. A saved 0.5 on a stream with a maximum of 15 therefore becomes about
     * 0.533.
     */
    override fun onDeviceChanged() {
        when (val type = deviceType) {
            CAST_DEVICE -> {
                val volume = settingsStore.get("EXTERNAL_DEVICE_VOLUME_VALUE", -1f)
                if (volume >= 0) {
                    setVolumeLevel(volume.toDouble())
                    // The listener gets the saved fraction, not the rounded level that the stream
                    // actually took.
                    volumeListener?.sendPlaybackPosition(volume.toDouble())
                }
            }
            HEADSET -> {
                val volume = settingsStore.get("HEADSET_VOLUME_VALUE", -1f)
                if (volume >= 0) {
                    setVolumeLevel(volume.toDouble())
                    volumeListener?.sendPlaybackPosition(volume.toDouble())
                }
            }
            DEVICE -> {
                val volume = settingsStore.get("DEVICE_VOLUME_VALUE", -1f)
                if (volume >= 0) {
                    setVolumeLevel(volume.toDouble())
                    volumeListener?.sendPlaybackPosition(volume.toDouble())
                }
            }
        }
    }
}
