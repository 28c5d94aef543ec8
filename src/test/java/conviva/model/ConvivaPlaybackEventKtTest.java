package conviva.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;

public class ConvivaPlaybackEventKtTest {

    @Test
    public void emptyOptionalEntriesAreLeftOut() {
        ConvivaPlaybackEvent event = new ConvivaPlaybackEvent("play", "video", "c1", "1.2", "", null, "network");

        Map<String, String> map = ConvivaPlaybackEventKt.toMap(event, "App");

        assertEquals("App 1.2", map.get("appName"));
        assertEquals("network", map.get("cause"));
        assertFalse(map.containsKey("errorCode"));
        assertFalse(map.containsKey("result"));
        assertEquals(4, map.size());
    }
}
