package ads.vast.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlVastParserTest {

    @Test
    public void inlineAdKeepsImpressionCreativeTrackingAndMediaFile() throws Exception {
        VastAdSet set = new XmlVastParser().parse(new StringReader("<VAST version=\"3.0\"><Ad id=\"a1\" sequence=\"1\">"
                + "<InLine><AdSystem>S</AdSystem><AdTitle>T</AdTitle><Impression id=\"i\"><![CDATA[ https://imp.example/1 ]]></Impression>"
                + "<Creatives><Creative id=\"c1\"><Linear skipoffset=\"00:00:05\"><Duration>00:00:15.500</Duration>"
                + "<TrackingEvents><Tracking event=\"start\">https://t.example/s</Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"500\" width=\"640\" height=\"360\">"
                + "https://m.example/a.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>"
                + "<Ad id=\"a2\"><InLine><AdTitle>No impression</AdTitle></InLine></Ad></VAST>"));

        assertEquals("3.0", set.version);
        assertEquals(1, set.ads.size());
        VastAd.Linear linear = set.ads.get(0).inLine.creatives.get(0).linear;
        assertEquals("https://imp.example/1", set.ads.get(0).inLine.impressions.get(0).uri);
        assertEquals(15500, linear.durationValue);
        assertEquals("https://t.example/s", linear.trackings.get(0).url);
        assertEquals("https://m.example/a.mp4", linear.mediaFiles.get(0).url);
        assertEquals(500, linear.mediaFiles.get(0).bitrate);
    }
}
