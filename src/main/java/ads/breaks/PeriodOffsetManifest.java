/*
 * Parses a DASH manifest through the superclass, then rebuilds it so the first period starts at
 * time zero, with every later period moved back by the same amount. Static manifests keep their
 * availabilityStartTimeMs, while dynamic ones are rebuilt with C.TIME_UNSET in that slot. All
 * other manifest fields are copied unchanged. Each period is recreated from its id, its possibly
 * shifted start, its adaptation sets and its event streams.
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

public final class PeriodOffsetManifest extends DashManifestParser {


    public PeriodOffsetManifest(EventSinkHolder streamProvider, List<String> unsupportedCodecList, TrackMarkRegistry playerAccessibilityModelEditor, AdBreakParser adBreakParser, TrackManager manifestTracksProvider) {
        super(streamProvider, unsupportedCodecList, playerAccessibilityModelEditor, adBreakParser, manifestTracksProvider);
        // These checks run only after the superclass constructor has already received the
        // arguments. adBreakParser is passed on without a check here.
        Intrinsics.checkNotNullParameter(streamProvider, "streamProvider");
        Intrinsics.checkNotNullParameter(unsupportedCodecList, "unsupportedCodecList");
        Intrinsics.checkNotNullParameter(playerAccessibilityModelEditor, "playerAccessibilityModelEditor");
        Intrinsics.checkNotNullParameter(manifestTracksProvider, "manifestTracksProvider");
    }
    @Override
    public DashManifest parseManifest(Uri uri, byte[] bytes) throws IOException {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(bytes, "body");
        // The superclass produces the parsed manifest; everything below only rebuilds it.
        DashManifest oldManifest = super.parseManifest(uri, bytes);
        // dynamic manifests get an unset time
        long mediaDurationUs = !oldManifest.dynamic ? oldManifest.availabilityStartTimeMs : -9223372036854775807L;
        List<Period> modifiedPeriods = new ArrayList<>();
        if (oldManifest.getPeriodCount() > 0 && oldManifest.getPeriod(0).startMs != 0L) {
            if (oldManifest.dynamic && mediaDurationUs == 0L) {
                mediaDurationUs = mediaDurationUs + oldManifest.getPeriod(0).startMs;
            }
            // shift all periods so that the first one starts at zero
            long offsetUs = oldManifest.getPeriod(0).startMs;
            int periodCount = oldManifest.getPeriodCount();
            for (int i = 0; i < periodCount; i++) {
                Period oldPeriod = oldManifest.getPeriod(i);
                Intrinsics.checkNotNullExpressionValue(oldPeriod, "getPeriod(i)");
                Period modifiedPeriod;
                // Example: periods starting at 5000, 20000 and 50000 become 0, 15000 and 45000, so
                // the gaps between them stay the same.
                modifiedPeriods.add((modifiedPeriod = new Period(oldPeriod.id, oldPeriod.startMs - offsetUs, oldPeriod.adaptationSets, oldPeriod.eventStreams)));
            }
        } else {
            // Reached when there are no periods, which leaves the list empty, or when the first
            // period already starts at zero; start times are then copied as they are.
            int periodCount = oldManifest.getPeriodCount();
            for (int i = 0; i < periodCount; i++) {
                Period oldPeriod = oldManifest.getPeriod(i);
                Intrinsics.checkNotNullExpressionValue(oldPeriod, "getPeriod(i)");
                modifiedPeriods.add(new Period(oldPeriod.id, oldPeriod.startMs, oldPeriod.adaptationSets, oldPeriod.eventStreams));
            }
        }
        // The first argument fills the availabilityStartTimeMs slot. durationMs is copied as
        // parsed and not adjusted for the shift.
        return new DashManifest(mediaDurationUs, oldManifest.durationMs, oldManifest.minBufferTimeMs, oldManifest.dynamic, oldManifest.minUpdatePeriodMs, oldManifest.timeShiftBufferDepthMs, oldManifest.suggestedPresentationDelayMs, oldManifest.publishTimeMs, oldManifest.programInformation, oldManifest.utcTiming, oldManifest.serviceDescription, oldManifest.location, modifiedPeriods);
    }
}
