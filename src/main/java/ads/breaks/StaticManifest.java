/*
 * Parses a DASH manifest through the superclass and returns a copy whose dynamic flag is forced to
 * false. The periods are the same Period objects in the same order. Every other field, including
 * minUpdatePeriodMs and timeShiftBufferDepthMs, is carried over as parsed, so a live manifest
 * keeps its live timing values while reporting itself as static.
 */
package ads.breaks;

import android.net.Uri;

import ads.breaks.model.AdBreakParser;
import app.horizon.player.state.EventSinkHolder;
import player.track.filter.TrackMarkRegistry;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class StaticManifest extends DashManifestParser {


    public StaticManifest(EventSinkHolder streamProvider, List<String> unsupportedCodecList, TrackMarkRegistry playerAccessibilityModelEditor, AdBreakParser adBreakParser, TrackManager manifestTracksProvider) {
        super(streamProvider, unsupportedCodecList, playerAccessibilityModelEditor, adBreakParser, manifestTracksProvider);
        // The superclass constructor has already been given the arguments when these checks run.
        // adBreakParser is not checked.
        Intrinsics.checkNotNullParameter(streamProvider, "streamProvider");
        Intrinsics.checkNotNullParameter(unsupportedCodecList, "unsupportedCodecList");
        Intrinsics.checkNotNullParameter(playerAccessibilityModelEditor, "playerAccessibilityModelEditor");
        Intrinsics.checkNotNullParameter(manifestTracksProvider, "manifestTracksProvider");
    }

    @Override
    public DashManifest parseManifest(Uri uri, byte[] bytes) throws IOException {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(bytes, "body");
        DashManifest oldManifest = super.parseManifest(uri, bytes);
        // Holds references to the parsed periods rather than copies, so their start times and
        // adaptation sets are exactly those the superclass produced.
        List<Period> oldPeriods = new ArrayList<>();
        int periodCount = oldManifest.getPeriodCount();

        for (int i = 0; i < periodCount; ++i) {
            Period oldPeriod = oldManifest.getPeriod(i);
            // Throws if the parser hands back a null period, instead of putting null into the new
            // manifest.
            Intrinsics.checkNotNullExpressionValue(oldPeriod, "oldManifest.getPeriod(i)");
            oldPeriods.add(oldPeriod);
        }

        // same manifest, but always marked as not dynamic
        return new DashManifest(
                oldManifest.availabilityStartTimeMs,
                oldManifest.durationMs,
                oldManifest.minBufferTimeMs,
                false,
                oldManifest.minUpdatePeriodMs,
                oldManifest.timeShiftBufferDepthMs,
                oldManifest.suggestedPresentationDelayMs,
                oldManifest.publishTimeMs,
                oldManifest.programInformation,
                oldManifest.utcTiming,
                oldManifest.serviceDescription,
                oldManifest.location,
                oldPeriods
        );
    }
}
