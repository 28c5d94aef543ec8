/*
 * Keeps the audio and text track lists derived from the latest DASH manifest and pushes them to
 * two event sinks. updateTracks clears both lists and skips periods that lie entirely inside an ad
 * break. It turns each remaining audio or text adaptation set into a map of id, role, language,
 * isActive and an accessibility flag, then publishes. Reads go through applyActiveFlags, which
 * copies each map and sets isActive from the selection held at that moment, so the stored maps
 * keep isActive false.
 */
package ads.breaks;

import ads.breaks.model.AdBreakTiming;
import com.google.android.exoplayer2.C;
import app.horizon.player.state.EventSinkHolder;
import player.track.filter.TrackFilter;
import player.track.filter.TrackKey;
import app.player.debug.LanguageCorrector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TrackManager {

    public final LanguageCorrector trackLanguageCorrector;
    public final TrackFilter playerAccessibilityModel;
    public final EventSinkHolder streamProvider;
    /**
     * Queried on every getAudioTracks or getTextTracks call, so isActive follows the current
     * selection without needing a manifest update.
     */
    public final TrackSelectionState selectedTracksProvider;

    public TrackManager(LanguageCorrector trackLanguageCorrector, TrackFilter playerAccessibilityModel, EventSinkHolder streamProvider, TrackSelectionState selectedTracksProvider) {
        Intrinsics.checkNotNullParameter(trackLanguageCorrector, "trackLanguageCorrector");
        Intrinsics.checkNotNullParameter(playerAccessibilityModel, "playerAccessibilityModel");
        Intrinsics.checkNotNullParameter(streamProvider, "streamProvider");
        Intrinsics.checkNotNullParameter(selectedTracksProvider, "selectedTracksProvider");
        this.trackLanguageCorrector = trackLanguageCorrector;
        this.playerAccessibilityModel = playerAccessibilityModel;
        this.streamProvider = streamProvider;
        this.selectedTracksProvider = selectedTracksProvider;
        this.audioTracks = new ArrayList<>();
        this.textTracks = new ArrayList<>();
    }

    /**
     * updateTracks empties and refills these lists, so after each call they hold only the tracks
     * of that manifest.
     */
    public final Collection<Map<String, Object>> audioTracks;
    public final Collection<Map<String, Object>> textTracks;

    public List<Map<String, Object>> getAudioTracks() {
        // toList takes a snapshot, so the marking works on a fixed list even if updateTracks
        // refills the field afterwards.
        return applyActiveFlags(C.TRACK_TYPE_AUDIO, CollectionsKt.toList(this.audioTracks));
    }

    public final String getSelectedTrackId(int trackType) {
        // Any track type but audio and text yields null, as does a missing selection.
        if (trackType != C.TRACK_TYPE_AUDIO) {
            if (trackType != C.TRACK_TYPE_TEXT) {
                return null;
            }
            TrackKey textKey = this.selectedTracksProvider.getSelectedTextTrack();
            return textKey != null ? textKey.getTrackId() : null;
        } else {
            TrackKey audioKey = this.selectedTracksProvider.getSelectedAudioTrack();
            return audioKey != null ? audioKey.getTrackId() : null;
        }
    }

    public List<Map<String, Object>> getTextTracks() {
        return applyActiveFlags(C.TRACK_TYPE_TEXT, CollectionsKt.toList(this.textTracks));
    }


    /**
     * mapOf keeps the pairs in this order. The fifth key depends on the track type:
     * "audioDescription" for type 1, "hardOfHearing" for type 3, and an empty string otherwise.
     * The language is computed twice, so the corrector runs twice per track.
     */
    public final Map<String, Object> buildTrackMap(int trackType, com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adaptationSet) {
        return MapsKt.mapOf(
                TuplesKt.to("id", TrackUtilsKt.getTrackId(adaptationSet)),
                TuplesKt.to("role", TrackUtilsKt.getRole(adaptationSet)),
                TuplesKt.to("lang", TrackUtilsKt.getLanguage(adaptationSet, trackLanguageCorrector)),
                TuplesKt.to("isActive", Boolean.FALSE),
                TrackUtilsKt.getAccessibilityPair(
                        TrackUtilsKt.getTrackId(adaptationSet),
                        TrackUtilsKt.getLanguage(adaptationSet, trackLanguageCorrector),
                        trackType,
                        playerAccessibilityModel
                )
        );
    }

    /**
     * True when the last updateTracks found at least one audio or text adaptation set in a kept
     * period; false before any update.
     */
    public final boolean hasTracks() {
        return !audioTracks.isEmpty() || !textTracks.isEmpty();
    }

    public final List<Map<String, Object>> applyActiveFlags(int trackType, List<? extends Map<String, ? extends Object>> tracks) {
        // Fetched once, so every track in this call is compared with the same selection.
        String selectedId = getSelectedTrackId(trackType);

        List<Map<String, Object>> result = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(tracks, 10));

        for (Map<String, ? extends Object> track : tracks) {
            // Copying leaves the stored map untouched, so it keeps isActive false for the next
            // read.
            Map<String, Object> copy = MapsKt.toMutableMap(track);
            // Example: with selection "a2", tracks "a1" and "a2" get false and true. With no
            // selection, every track built by buildTrackMap gets false, because its id is never
            // null. Two tracks sharing the selected id, such as the same set in two periods, both
            // get true.
            copy.put("isActive", Intrinsics.areEqual(track.get("id"), selectedId));
            result.add(copy);
        }
        return result;
    }


    public final void updateTracks(com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest, List<? extends AdBreakTiming> adSegments) {
        Intrinsics.checkNotNullParameter(manifest, "manifest");
        Intrinsics.checkNotNullParameter(adSegments, "adSegments");

        // Emptied before the new manifest is read, so no track from an earlier manifest remains.
        audioTracks.clear();
        textTracks.clear();

        Iterable indices = kotlin.ranges.RangesKt.until(0, manifest.getPeriodCount());
        Collection<com.google.android.exoplayer2.source.dash.manifest.Period> periods = new ArrayList<>();

        Iterator itr = indices.iterator();
        while (itr.hasNext()) {
            int index = ((IntIterator) itr).nextInt();
            com.google.android.exoplayer2.source.dash.manifest.Period period = manifest.getPeriod(index);
            Intrinsics.checkNotNullExpressionValue(period, "manifest.getPeriod(index)");
            long startMs = period.startMs;
            long endMs = PeriodEndKt.getPeriodEnd(manifest, index);
            // periods lying entirely inside an ad segment are skipped
            boolean insideAd = false;
            for (AdBreakTiming adSegment : adSegments) {
                // Both bounds are inclusive. With an ad at 10000 to 40000, a period from 10000 to
                // 40000 or from 15000 to 30000 is dropped, while one from 5000 to 30000 is kept
                // because it only overlaps. With an empty adSegments list every period is kept.
                if (startMs >= adSegment.getStartTimeMs() && endMs <= adSegment.getEndTimeMs()) {
                    insideAd = true;
                    break;
                }
            }
            if (!insideAd) {
                periods.add(period);
            }
        }

        // distinct keeps the first of any equal periods and preserves manifest order.
        Iterator periodIterator = CollectionsKt.distinct(periods).iterator();

        while (periodIterator.hasNext()) {
            com.google.android.exoplayer2.source.dash.manifest.Period period = (com.google.android.exoplayer2.source.dash.manifest.Period) periodIterator.next();

            Iterable audioCandidates = period.adaptationSets;
            Intrinsics.checkNotNullExpressionValue(audioCandidates, "it.adaptationSets");
            List<com.google.android.exoplayer2.source.dash.manifest.AdaptationSet> audios = new ArrayList<>();
            for (Object element : audioCandidates) {
                com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adaptationSet = (com.google.android.exoplayer2.source.dash.manifest.AdaptationSet) element;
                // Adaptation sets of any other type are ignored.
                if (adaptationSet.type == C.TRACK_TYPE_AUDIO) {
                    audios.add(adaptationSet);
                }
            }

            Iterable textCandidates = period.adaptationSets;
            Intrinsics.checkNotNullExpressionValue(textCandidates, "it.adaptationSets");
            List<com.google.android.exoplayer2.source.dash.manifest.AdaptationSet> texts = new ArrayList<>();
            for (Object element : textCandidates) {
                com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adaptationSet = (com.google.android.exoplayer2.source.dash.manifest.AdaptationSet) element;
                if (adaptationSet.type == C.TRACK_TYPE_TEXT) {
                    texts.add(adaptationSet);
                }
            }

            Collection<Map<String, Object>> audioMaps = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(audios, 10));
            for (com.google.android.exoplayer2.source.dash.manifest.AdaptationSet audio : audios) {
                Intrinsics.checkNotNullExpressionValue(audio, "a");
                // The literals 1 and 3 equal C.TRACK_TYPE_AUDIO and C.TRACK_TYPE_TEXT, which
                // resolveAccessibilityPair turns into the audioDescription and hardOfHearing keys.
                audioMaps.add(buildTrackMap(1, audio));
            }
            // Tracks accumulate across periods without merging, so a set repeated in several kept
            // periods appears once per period.
            this.audioTracks.addAll(audioMaps);

            Collection<Map<String, Object>> textMaps = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(texts, 10));
            for (com.google.android.exoplayer2.source.dash.manifest.AdaptationSet text : texts) {
                Intrinsics.checkNotNullExpressionValue(text, "s");
                textMaps.add(buildTrackMap(3, text));
            }
            this.textTracks.addAll(textMaps);
        }
        // Publishing comes after the refill, so the sinks receive the lists built from this
        // manifest.
        publishTracks();
    }

    /**
     * Sends both lists, each track marked by the current selection, to their sinks.
     */
    public final void publishTracks() {

        // A Kotlin Lambda of arity 0 wrapping the publish step, so it can be passed wherever a
        // Function0 is expected.
        final class TracksRefreshAction extends Lambda implements kotlin.jvm.functions.Function0 {
            TracksRefreshAction() {
                super(0);
            }

            public final void publish() {
                // Audio tracks go to the sink from getEndedSink and text tracks to the sink from
                // getCuesSink. A null sink means that list is not sent this time, while the other
                // list is still sent.
                io.flutter.plugin.common.EventChannel.EventSink audioSink = streamProvider.getEndedSink();
                if (audioSink != null) {
                    // The lists are read when the action runs, not when publishTracks is called,
                    // so an updateTracks that completes in between changes what is sent.
                    audioSink.success(getAudioTracks());
                }

                io.flutter.plugin.common.EventChannel.EventSink textSink = streamProvider.getCuesSink();
                if (textSink != null) {
                    textSink.success(getTextTracks());
                }
            }

            @Override
            public Object invoke() {
                publish();
                return Unit.INSTANCE;
            }
        }
        this.streamProvider.runOnMainThread(new TracksRefreshAction());

    }
}
