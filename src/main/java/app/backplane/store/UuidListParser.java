package app.backplane.store;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the comma-separated uuid list kept under the registry's pendingQueue name; blank entries
 * keep their place.
 */
public final class UuidListParser {

    public static List<String> parse(String value) {
        if (value == null)
            return null;
        List<String> uuids = new ArrayList<>();
        for (String uuid : value.split(",", -1))
            uuids.add(uuid.trim());
        return uuids;
    }
}
