/*
 * Answers whether a track counts as audio description or hard of hearing. It checks the track's id
 * against id lists the caller fills through the registry methods, and its language against two
 * language lists given at construction. Each is-query is true when either the id check or the
 * language check matches. Registered ids persist until the matching clear method runs.
 */
package player.track.filter;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * The caller can add TrackIds to associate to AudioDescription or HardOfHearing. Also a list of known language to always check
 */
public final class TrackMarkFilter implements TrackFilter, TrackMarkRegistry {
    /**
     * Kept by reference, not copied, so later changes the caller makes to these lists affect every
     * query.
     */
    public final List<String> audioDescriptionLanguages;
    public final List<String> hardOfHearingLanguages;

    /**
     * Both start empty. Duplicates are kept, since add does not check, and one clear removes them
     * all.
     */
    public final List<String> hardOfHearingIds;
    public final List<String> audioDescriptionIds;

    public TrackMarkFilter(List<String> audioDescriptionNonStandardWayOfSignalingList, List<String> hardOfHearingNonStandardWayOfSignalingList) {
        Intrinsics.checkNotNullParameter(audioDescriptionNonStandardWayOfSignalingList, "audioDescriptionNonStandardWayOfSignalingList");
        Intrinsics.checkNotNullParameter(hardOfHearingNonStandardWayOfSignalingList, "hardOfHearingNonStandardWayOfSignalingList");
        this.audioDescriptionLanguages = audioDescriptionNonStandardWayOfSignalingList;
        this.hardOfHearingLanguages = hardOfHearingNonStandardWayOfSignalingList;
        this.hardOfHearingIds = new ArrayList();
        this.audioDescriptionIds = new ArrayList();
    }

    @Override
    public void clearAudioDescriptionIds() {
        audioDescriptionIds.clear();
    }

    @Override
    public void addAudioDescriptionId(String trackId) {
        Intrinsics.checkNotNullParameter(trackId, "id");
        audioDescriptionIds.add(trackId);
    }

    @Override
    public boolean isAudioDescription(String trackId, String language) {
        Intrinsics.checkNotNullParameter(trackId, "id");
        Intrinsics.checkNotNullParameter(language, "lang");
        return containsHardOfHearingId(trackId) || isAudioDescriptionLanguage(language);
    }

    @Override
    public boolean isHardOfHearing(String trackId, String language) {
        Intrinsics.checkNotNullParameter(trackId, "id");
        Intrinsics.checkNotNullParameter(language, "lang");
        return containsAudioDescriptionId(trackId) || isHardOfHearingLanguage(language);
    }

    @Override
    public void clearHardOfHearingIds() {
        hardOfHearingIds.clear();
    }

    @Override
    public void addHardOfHearingId(String trackId) {
        Intrinsics.checkNotNullParameter(trackId, "id");
        hardOfHearingIds.add(trackId);
    }

    public final boolean isAudioDescriptionLanguage(String language) {
        // List.contains uses String.equals, so matching is exact and case-sensitive: "en" does not
        // match "EN".
        return audioDescriptionLanguages.contains(language);
    }

    public final boolean containsHardOfHearingId(String trackId) {
        return hardOfHearingIds.contains(trackId);
    }

    public final boolean isHardOfHearingLanguage(String language) {
        return hardOfHearingLanguages.contains(language);
    }

    public final boolean containsAudioDescriptionId(String trackId) {
        return audioDescriptionIds.contains(trackId);
    }
}
