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
 * Keeps the parsed manifest's fields and periods but forces the dynamic flag to false. The
 * duration in field a is passed through even when the parsed manifest was dynamic.
 */
public final class StaticManifest extends PlayerManifestParser {


    public StaticManifest(EventSinkHolder streamProvider, List<String> unsupportedCodecList, TrackMarkRegistry playerAccessibilityModelEditor, AdBreakParser adBreakParser, TrackManager manifestTracksProvider) {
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
        // The list is new, but it holds the same period objects as the parsed manifest, so those
        // periods are shared between the two manifests.
        List<f_2> oldPeriods = new ArrayList<>();
        int periodCount = oldManifest.e();

        for (int i = 0; i < periodCount; ++i) {
            f_2 oldPeriod = oldManifest.d(i);
            Intrinsics.checkNotNullExpressionValue(oldPeriod, "oldManifest.getPeriod(i)");
            oldPeriods.add(oldPeriod);
        }

        // same manifest, but always marked as not dynamic
        return new b(
                oldManifest.a,
                oldManifest.b,
                oldManifest.c,
                false,
                oldManifest.e,
                oldManifest.f_4,
                oldManifest.g,
                oldManifest.h,
                oldManifest.l,
                oldManifest.i,
                oldManifest.j,
                oldManifest.k,
                oldPeriods
        );
    }
}
