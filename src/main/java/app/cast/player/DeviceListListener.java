/*
 * Callback receiving the list of cast devices on each update.
 */
package app.cast.player;

import app.model.ChromeCastDevice;
import java.util.List;

public interface DeviceListListener {
    public void onDevicesUpdated(List<ChromeCastDevice> list);
}
