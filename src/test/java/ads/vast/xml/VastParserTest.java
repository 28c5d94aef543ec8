package ads.vast.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    @Test
    public void vmapBreaksCarryTheirSourceTrackingAndVastData() throws Exception {
        VastDocument document = new VastParser().parse(new StringReader(
                "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"pre\">"
                + "<vmap:AdSource id=\"pre-ad\" allowMultipleAds=\"true\"><vmap:VASTAdData><VAST version=\"3.0\">"
                + "<Ad id=\"a1\"><InLine><AdTitle>T</AdTitle><Impression>https://imp.example/1</Impression><Creatives><Creative>"
                + "<Linear><Duration>00:00:10</Duration></Linear></Creative></Creatives></InLine></Ad></VAST></vmap:VASTAdData>"
                + "</vmap:AdSource><vmap:TrackingEvents><vmap:Tracking event=\"breakStart\">https://t.example/bs</vmap:Tracking>"
                + "</vmap:TrackingEvents></vmap:AdBreak>"
                + "<vmap:AdBreak timeOffset=\"00:10:00.000\" breakId=\"mid\"><vmap:AdSource id=\"mid-ad\">"
                + "<vmap:AdTagURI>https://ads.example/tag</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak></vmap:VMAP>"));

        assertNull(document.adSet);
        assertEquals(2, document.adBreaks.size());
        VastDocument.VastAdBreak pre = document.adBreaks.get(0);
        assertEquals("start", pre.timeOffset);
        assertTrue(pre.adSource.allowMultipleAds);
        assertEquals(1, pre.adSource.adData.ads.size());
        assertTrue(pre.getTrackers(), pre.getTrackers().contains("breakStart"));
        assertNull(document.adBreaks.get(1).adSource.adData);
    }
}
