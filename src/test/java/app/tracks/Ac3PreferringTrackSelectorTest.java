package app.tracks;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;


import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Ac3PreferringTrackSelectorTest {

    @Test
    public void sameLanguageAudioKeepsOnlyTheSidePickedByPreferAc3() throws Exception {
        assertEquals("audio/ac3", selectedAudioMimeType(true));
        assertEquals("audio/mp4a-latm", selectedAudioMimeType(false));
    }

    private String selectedAudioMimeType(boolean preferAc3) throws Exception {
        Period period;
        try (InputStream in = getClass().getResourceAsStream("/dash/ad_periods.mpd")) {
            period = new DashManifestParser().parse(Uri.parse("https://media.example/vod/manifest.mpd"), in).getPeriod(0);
        }
        TrackGroup[] groups = new TrackGroup[period.adaptationSets.size()];
        for (int i = 0; i < groups.length; i++) {
            AdaptationSet adaptationSet = period.adaptationSets.get(i);
            Format[] formats = new Format[adaptationSet.representations.size()];
            for (int j = 0; j < formats.length; j++) {
                formats[j] = adaptationSet.representations.get(j).format;
            }
            groups[i] = new TrackGroup(formats);
        }
        Context context = RuntimeEnvironment.getApplication();
        Ac3PreferringTrackSelector selector =
                new Ac3PreferringTrackSelector(context, new AdaptiveTrackSelection.Factory(), preferAc3);

        TrackSelectionArray selections = selector.selectTracks(new TrackGroupArray(groups),
                new DefaultBandwidthMeter.Builder(context).build());

        return selections.get(1).getTrackGroup().getFormat(0).sampleMimeType;
    }
}
