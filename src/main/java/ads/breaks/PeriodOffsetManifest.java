package ads.breaks;

import android.net.Uri;

import ads.breaks.model.AdBreakParser;
import app.horizon.player.state.EventSinkHolder;
import player.track.filter.TrackMarkRegistry;
import f.j.a.b.v2.v0.k.b;
import f.j.a.b.v2.v0.k.f_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Rebases period start times so the first period begins at zero. It also replaces the duration of
 * dynamic manifests with the unset value.
 */
public final class PeriodOffsetManifest extends PlayerManifestParser {


    public PeriodOffsetManifest(EventSinkHolder streamProvider, List<String> unsupportedCodecList, TrackMarkRegistry playerAccessibilityModelEditor, AdBreakParser adBreakParser, TrackManager manifestTracksProvider) {
        super(streamProvider, unsupportedCodecList, playerAccessibilityModelEditor, adBreakParser, manifestTracksProvider);
        Intrinsics.checkNotNullParameter(streamProvider, "streamProvider");
        Intrinsics.checkNotNullParameter(unsupportedCodecList, "unsupportedCodecList");
        Intrinsics.checkNotNullParameter(playerAccessibilityModelEditor, "playerAccessibilityModelEditor");
        Intrinsics.checkNotNullParameter(manifestTracksProvider, "manifestTracksProvider");
    }
    @Override
    public b parseManifest(Uri uri, byte[] bytes) throws IOException {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(bytes, "body");
        b oldManifest = super.parseManifest(uri, bytes);
        // dynamic manifests get an unset time
        long mediaDurationUs = !oldManifest.d ? oldManifest.a : -9223372036854775807L;
        List<f_2> modifiedPeriods = new ArrayList<>();
        // Shifting happens only when there is at least one period and the first does not already
        // start at zero. Otherwise, including when there are no periods, the starts are copied
        // unchanged.
        if (oldManifest.e() > 0 && oldManifest.d(0).b != 0L) {
            if (oldManifest.d && mediaDurationUs == 0L) {
                mediaDurationUs = mediaDurationUs + oldManifest.d(0).b;
            }
            // shift all periods so that the first one starts at zero
            long offsetUs = oldManifest.d(0).b;
            int periodCount = oldManifest.e();
            for (int i = 0; i < periodCount; i++) {
                f_2 oldPeriod = oldManifest.d(i);
                Intrinsics.checkNotNullExpressionValue(oldPeriod, "getPeriod(i)");
                f_2 modifiedPeriod;
                // Every start is reduced by the first period's start, so starts 5000 and 35000
                // become 0 and 30000. The gaps between periods are preserved.
                modifiedPeriods.add((modifiedPeriod = new f_2(oldPeriod.a, oldPeriod.b - offsetUs, oldPeriod.c, oldPeriod.d)));
            }
        } else {
            int periodCount = oldManifest.e();
            for (int i = 0; i < periodCount; i++) {
                f_2 oldPeriod = oldManifest.d(i);
                Intrinsics.checkNotNullExpressionValue(oldPeriod, "getPeriod(i)");
                modifiedPeriods.add(new f_2(oldPeriod.a, oldPeriod.b, oldPeriod.c, oldPeriod.d));
            }
        }
        // Only the first argument and the period list differ from the parsed manifest. All other
        // fields pass through.
        return new b(mediaDurationUs, oldManifest.b, oldManifest.c, oldManifest.d, oldManifest.e, oldManifest.f_4, oldManifest.g, oldManifest.h, oldManifest.l, oldManifest.i, oldManifest.j, oldManifest.k, modifiedPeriods);
    }
}
