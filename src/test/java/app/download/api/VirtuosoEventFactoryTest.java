package app.download.api;

import static org.junit.Assert.assertEquals;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VirtuosoEventFactoryTest {

    @Test
    public void keyedEventKeepsEachStoredColumnInItsOwnSlot() throws Exception {
        // Arguments in the order BackplaneEventStore reads them from an event row.
        VirtuosoEvent event = (VirtuosoEvent) VirtuosoEventFactory.createKeyedEvent("7", 1000L, "play", "asset1",
                "data", "wifi", true, "user1", "uuid-1", "foreground", "event-uuid");
        assertEquals("uuid-1", event.getPayload());
        assertEquals("wifi", event.getMessage());
        assertEquals("data", event.getSessionId());
        assertEquals("foreground", event.getAssetId());
    }
}
