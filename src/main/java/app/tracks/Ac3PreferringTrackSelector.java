/*
 * Narrows ExoPlayer's audio choice between AC-3 and other encodings before the stock
 * DefaultTrackSelector logic runs. selectAudioTrack passes the renderer's groups and support table
 * through applyAc3Preference, which buckets each supported format by language. In any bucket that
 * has more than one format and includes an AC-3 stream, it zeroes the support entries on the
 * unwanted side. The superclass then chooses among what is left, so preferAc3 decides which
 * encoding wins within a language.
 */
package app.tracks;

import android.content.Context;
import android.util.Pair;

import com.google.android.exoplayer2.ExoPlaybackException;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

public final class Ac3PreferringTrackSelector extends DefaultTrackSelector {
    /**
     * Fixed at construction. In a mixed-language bucket, true keeps AC-3 and drops the others, and
     * false does the reverse.
     */
    public final boolean preferAc3;

    public Ac3PreferringTrackSelector(Context context, com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory, boolean preferAc3) {
        super(context, adaptiveTrackSelectionFactory);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(adaptiveTrackSelectionFactory, "adaptiveTrackSelectionFactory");
        this.preferAc3 = preferAc3;
    }

    /**
     * Mutates formatSupports in place and returns it with the same groups, so the caller's array
     * changes too. A bucket holding one format, or no AC-3 format, is left untouched.
     */
    public final Pair<TrackGroupArray, int[][]> applyAc3Preference(TrackGroupArray groups, int[][] formatSupports) {
        // Supported formats grouped by key, as (group index, format index) pairs.
        Map tracksByKey = new LinkedHashMap();
        int groupCount = groups.length;
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            TrackGroup group = groups.get(groupIndex);
            Intrinsics.checkNotNullExpressionValue(group, "groups[i]");
            int formatCount = group.length;
            for (int formatIndex = 0; formatIndex < formatCount; formatIndex++) {
                Format format = group.getFormat(formatIndex);
                Intrinsics.checkNotNullExpressionValue(format, "group.getFormat(formatIndex)");
                // Only formats whose support entry ANDed with 4 is non-zero enter a bucket;
                // formats failing that test are never considered or changed.
                if ((formatSupports[groupIndex][formatIndex] & 4) != 0) {
                    // Tracks without a language share the null key, so all unlabelled formats
                    // compete as a single bucket.
                    Object key = format.language;
                    Object tracks = tracksByKey.get(key);
                    if (tracks == null) {
                        tracks = new ArrayList();
                        tracksByKey.put(key, tracks);
                    }
                    ((List) tracks).add(TuplesKt.to(Integer.valueOf(groupIndex), Integer.valueOf(formatIndex)));
                }
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) tracksByKey.entrySet()) {
            List list = (List) entry.getValue();
            // A lone format in a language is kept whatever its encoding, so the only stream for a
            // language is never removed.
            if (list.size() > 1) {
                boolean isCollection = list instanceof Collection;
                boolean hasAc3 = false;
                if (!isCollection || !list.isEmpty()) {
                    Iterator it = list.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        kotlin.Pair pair = (kotlin.Pair) it.next();
                        // The mime type must equal audio/ac3 exactly; any other type, including
                        // audio/eac3, counts as non-AC-3 here.
                        if (Intrinsics.areEqual(groups.get(((Number) pair.getFirst()).intValue()).getFormat(((Number) pair.getSecond()).intValue()).sampleMimeType, "audio/ac3")) {
                            hasAc3 = true;
                            break;
                        }
                    }
                }
                // When AC-3 is present, keep only AC-3 formats if preferred, otherwise only the others.
                if (hasAc3) {
                    // Example with preferAc3 true: language en holds AC-3 at (0,0) and AAC at
                    // (1,0). Entry [1][0] becomes 0 and [0][0] stays, leaving only AC-3 for en.
                    // With false, [0][0] is zeroed instead.
                    for (Object next : list) {
                        int groupIndex = ((Number) ((kotlin.Pair) next).getFirst()).intValue();
                        int formatIndex = ((Number) ((kotlin.Pair) next).getSecond()).intValue();
                        Format format = groups.get(groupIndex).getFormat(formatIndex);
                        Intrinsics.checkNotNullExpressionValue(format, "groups[groupIndex].getFormat(formatIndex)");
                        if (Intrinsics.areEqual(format.sampleMimeType, "audio/ac3")) {
                            if (!this.preferAc3) {
                                // Zero clears the bit tested above, so the superclass sees this
                                // format as unsupported.
                                formatSupports[groupIndex][formatIndex] = 0;
                            }
                        } else if (this.preferAc3) {
                            formatSupports[groupIndex][formatIndex] = 0;
                        }
                    }
                }
            }
        }
        return new Pair<>(groups, formatSupports);
    }

    @Override
    public Pair<com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition, DefaultTrackSelector.AudioTrackScore> selectAudioTrack(TrackGroupArray originalGroups, int[][] originalFormatSupports, int supportFlags, DefaultTrackSelector.Parameters params, boolean selectionFlag) throws ExoPlaybackException {
        Intrinsics.checkNotNullParameter(originalGroups, "originalGroups");
        Intrinsics.checkNotNullParameter(originalFormatSupports, "originalFormatSupports");
        Intrinsics.checkNotNullParameter(params, "params");
        // The preference is applied first so the superclass scoring never sees the removed
        // formats; every other argument passes through unchanged.
        Pair<TrackGroupArray, int[][]> pair = applyAc3Preference(originalGroups, originalFormatSupports);
        return super.selectAudioTrack(pair.first, pair.second, supportFlags, params, selectionFlag);
    }
}
