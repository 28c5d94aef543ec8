package app.tracks;

import android.content.Context;
import android.util.Pair;

import com.google.android.exoplayer2.ExoPlaybackException;

import f.j.a.b.f1;
import f.j.a.b.v2.r0;
import f.j.a.b.v2.s0;
import f.j.a.b.x2.f_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

public final class Ac3PreferringTrackSelector extends f_2 {
    /**
     * Fixed at construction; decides which side of a mixed key survives.
     */
    public final boolean preferAc3;

    public Ac3PreferringTrackSelector(Context context, f.j.a.b.x2.d_2.b adaptiveTrackSelectionFactory, boolean preferAc3) {
        super(context, adaptiveTrackSelectionFactory);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(adaptiveTrackSelectionFactory, "adaptiveTrackSelectionFactory");
        this.preferAc3 = preferAc3;
    }

    /**
     * Zeroes entries of formatSupports in place and returns the same arrays, so the caller's array
     * changes too.
     */
    public final Pair<s0, int[][]> applyAc3Preference(s0 groups, int[][] formatSupports) {
        // Supported formats grouped by key, as (group index, format index) pairs.
        Map tracksByKey = new LinkedHashMap();
        int groupCount = groups.o;
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            r0 group = groups.a(groupIndex);
            Intrinsics.checkNotNullExpressionValue(group, "groups[i]");
            int formatCount = group.o;
            for (int formatIndex = 0; formatIndex < formatCount; formatIndex++) {
                f1 format = group.a(formatIndex);
                Intrinsics.checkNotNullExpressionValue(format, "group.getFormat(formatIndex)");
                // Only entries with bit 4 set are grouped. An entry zeroed here fails this test on
                // any later pass.
                if ((formatSupports[groupIndex][formatIndex] & 4) != 0) {
                    // LinkedHashMap allows a null key, so all formats without a key are grouped
                    // together.
                    Object key = format.q;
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
            // A key with a single supported track is never filtered, even when that track is AC-3.
            // Tracks in different groups that share a key filter each other.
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
                        if (Intrinsics.areEqual(groups.a(((Number) pair.getFirst()).intValue()).a(((Number) pair.getSecond()).intValue()).z, "audio/ac3")) {
                            hasAc3 = true;
                            break;
                        }
                    }
                }
                // When AC-3 is present, keep only AC-3 formats if preferred, otherwise only the others.
                if (hasAc3) {
                    // Example: a key has AC-3 at (0,0) and another format at (1,2). If preferAc3
                    // is true, [1][2] is zeroed; if false, [0][0] is.
                    for (Object next : list) {
                        int groupIndex = ((Number) ((kotlin.Pair) next).getFirst()).intValue();
                        int formatIndex = ((Number) ((kotlin.Pair) next).getSecond()).intValue();
                        f1 format = groups.a(groupIndex).a(formatIndex);
                        Intrinsics.checkNotNullExpressionValue(format, "groups[groupIndex].getFormat(formatIndex)");
                        if (Intrinsics.areEqual(format.z, "audio/ac3")) {
                            if (!this.preferAc3) {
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
    public Pair<f.j.a.b.x2.h_2.a, f_2.b> F(s0 originalGroups, int[][] originalFormatSupports, int supportFlags, f_2.d_2 params, boolean selectionFlag) throws ExoPlaybackException {
        Intrinsics.checkNotNullParameter(originalGroups, "originalGroups");
        Intrinsics.checkNotNullParameter(originalFormatSupports, "originalFormatSupports");
        Intrinsics.checkNotNullParameter(params, "params");
        // The AC-3 filter runs before the parent selection, which then receives the modified
        // support flags.
        Pair<s0, int[][]> pair = applyAc3Preference(originalGroups, originalFormatSupports);
        return super.F(pair.first, pair.second, supportFlags, params, selectionFlag);
    }
}
