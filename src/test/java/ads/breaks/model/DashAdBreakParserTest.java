package ads.breaks.model;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashAdBreakParserTest {

    @Test
    @SuppressWarnings("unchecked")
    public void periodsWithTheAdAssetIdentifierBecomeBreaksUntilTheNextPeriodOrTheirLastSegment() throws Exception {
        byte[] mpd;
        try (InputStream in = getClass().getResourceAsStream("/dash/ad_periods.mpd")) {
            mpd = in.readAllBytes();
        }
        DashManifest manifest = new DashManifestParser().parse(Uri.parse("https://media.example/vod/manifest.mpd"),
                new ByteArrayInputStream(mpd));

        Map<String, List<AdBreakInfo>> result =
                (Map<String, List<AdBreakInfo>>) new DashAdBreakParser().parse(manifest, mpd, null);

        List<AdBreakInfo> breaks = result.get("adBreaks");
        assertEquals(2, breaks.size());
        assertEquals(30000, breaks.get(0).getStartTimeMs());
        assertEquals(40000, breaks.get(0).getEndTimeMs());
        // The last period ends after its three 2000 ms timeline segments.
        assertEquals(40000, breaks.get(1).getStartTimeMs());
        assertEquals(46000, breaks.get(1).getEndTimeMs());
        assertEquals("basic", breaks.get(1).getType());
    }
}
