/*
 * Reads track fields from the first representation of a DASH adaptation set: its format id, its
 * language passed through a LanguageCorrector, and its role flags as text. It also builds a key
 * and Boolean pair for the accessibility flag of audio or text tracks. The four public get methods
 * only forward to the matching helper, so callers such as buildTrackMap see the helpers'
 * empty-string fallbacks.
 */
package ads.breaks;

import player.track.filter.TrackFilter;
import app.player.debug.LanguageCorrector;
import com.google.android.exoplayer2.Format;

import java.util.List;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Each helper picks a representation with CollectionsKt.firstOrNull and reads its format. When either is null the
 * result is an empty string; for language, the empty string still goes through the corrector.
 */
public final class TrackUtilsKt {
    public static final String getTrackId(com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adaptationSet) {
        // The value is format.id of the first representation. TrackManager uses it both as the
        // map's id and as the value compared with the selected track id.
        return getMimeType(adaptationSet);
    }

    public static final String getLanguage(com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adaptationSet, LanguageCorrector trackLanguageCorrector) {
        return getCorrectedLanguage(adaptationSet, trackLanguageCorrector);
    }

    public static final String getRole(com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adaptationSet) {
        return getRoleFlags(adaptationSet);
    }

    public static final kotlin.Pair getAccessibilityPair(String id, String lang, int trackType, TrackFilter playerAccessibilityModel) {
        return resolveAccessibilityPair(id, lang, trackType, playerAccessibilityModel);
    }

    public static final String getMimeType(com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adaptationSet) {
        String value;
        List<com.google.android.exoplayer2.source.dash.manifest.Representation> representations = adaptationSet.representations;
        Intrinsics.checkNotNullExpressionValue(representations, "representations");
        // Only the first representation is examined; an empty list gives null here, and so an
        // empty string.
        com.google.android.exoplayer2.source.dash.manifest.Representation representation = CollectionsKt.firstOrNull(representations);
        if (representation == null) {
            return "";
        } else {
            Format format = representation.format;
            if (format == null) {
                return "";
            } else {
                // Example: a first representation whose format id is "a1" gives "a1"; a null id
                // gives an empty string.
                value = format.id;
                return value == null ? "" : value;
            }
        }
    }

    public static final String getCorrectedLanguage(com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adaptationSet, LanguageCorrector trackLanguageCorrector) {
        List<com.google.android.exoplayer2.source.dash.manifest.Representation> representations = adaptationSet.representations;
        Intrinsics.checkNotNullExpressionValue(representations, "representations");
        com.google.android.exoplayer2.source.dash.manifest.Representation representation = CollectionsKt.firstOrNull(representations);
        String language;
        if (representation != null) {
            Format format = representation.format;
            if (format != null) {
                language = format.language;
                if (language != null) {
                    // Whatever the corrector returns is passed back unchanged and becomes the
                    // track's lang value.
                    return trackLanguageCorrector.correct(language);
                }
            }
        }

        language = "";
        return trackLanguageCorrector.correct(language);
    }


    public static final String getRoleFlags(com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adaptationSet) {
        String value;
        List<com.google.android.exoplayer2.source.dash.manifest.Representation> representations = adaptationSet.representations;
        Intrinsics.checkNotNullExpressionValue(representations, "representations");
        com.google.android.exoplayer2.source.dash.manifest.Representation representation = CollectionsKt.firstOrNull(representations);
        if (representation == null) {
            return "";
        } else {
            Format format = representation.format;
            if (format == null) {
                return "";
            } else {
                // Role flags form a bitmask shown as a decimal number, so flags 1 and 4 together
                // give "5", and no flags give "0".
                value = String.valueOf(format.roleFlags);
                return value == null ? "" : value;
            }
        }
    }

    // track type 1 is audio, 3 is text
    public static final kotlin.Pair<String, Boolean> resolveAccessibilityPair(String trackId, String lang, int trackType, TrackFilter playerAccessibilityModel) {
        Boolean enabled;
        String key;
        // Any other track type yields an empty key with FALSE, and the TrackFilter is not
        // consulted.
        if (1 == trackType) {
            enabled = playerAccessibilityModel.isAudioDescription(trackId, lang);
            key = "audioDescription";
        } else if (3 == trackType) {
            enabled = playerAccessibilityModel.isHardOfHearing(trackId, lang);
            key = "hardOfHearing";
        } else {
            enabled = Boolean.FALSE;
            key = "";
        }

        // The pair becomes one entry of the map built by buildTrackMap, next to id, role, lang and
        // isActive.
        return TuplesKt.to(key, enabled);
    }
}
