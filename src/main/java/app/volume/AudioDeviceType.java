/*
 * Three kinds of audio output: the device itself, a headset and a cast device.
 */
package app.volume;

public enum AudioDeviceType {
    DEVICE,
    HEADSET,
    CAST_DEVICE
}
