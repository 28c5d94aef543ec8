/*
 * Single no-argument callback, invoked by HeadsetPlugReceiver and HeadsetStateHandler when the
 * audio device may have changed.
 */
package app.volume;

public interface DeviceChangeListener {
    void onDeviceChanged();
}
