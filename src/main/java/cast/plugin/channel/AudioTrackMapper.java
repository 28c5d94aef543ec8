/*
 * Turns a list of cast devices into a list of maps for an event channel, one map per device in
 * input order, holding its name, id and selection flag; sendEvent from the base class forwards the
 * result to the wrapped sink.
 */
package cast.plugin.channel;

import app.model.ChromeCastDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class AudioTrackMapper extends BaseEventSink<List<? extends ChromeCastDevice>, List<Map<String, Object>>> {

    public AudioTrackMapper(io.flutter.plugin.common.EventChannel.EventSink delegate) {
        super(delegate);
    }

    @Override
    public List<Map<String, Object>> mapEvent(List<? extends ChromeCastDevice> event) {
        return mapTracks(event);
    }

    public List<Map<String, Object>> mapTracks(List<? extends ChromeCastDevice> event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Sizes the list to the input's size when it is a Collection, otherwise to 10.
        List<Map<String, Object>> devices = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(event, 10));

        for (ChromeCastDevice device : event) {
            Map<String, Object> deviceMap = new LinkedHashMap<>();
            // A null device still yields an entry with empty name and id and isSelected false, so
            // the output length always matches the input.
            String name = device != null ? device.getName() : null;
            deviceMap.put("name", name != null ? name : "");
            String id = device != null ? device.getId() : null;
            deviceMap.put("id", id != null ? id : "");
            deviceMap.put("isSelected", device != null ? device.isSelected() : false);
            devices.add(deviceMap);
        }

        return devices;
    }
}
