package com.google.android.exoplayer2.trackselection;

import android.content.Context;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2.14.1's DefaultTrackSelector: selects all handled tracks of the first
 * video group and, through selectAudioTrack, of the first audio group with a handled track. Text
 * is not selected unless asked for, and nothing asks here.
 */
public class DefaultTrackSelector {
    public static final int FORMAT_HANDLED = 4;

    private final ExoTrackSelection.Factory trackSelectionFactory;
    private Parameters parameters = new Parameters(null, null);

    public DefaultTrackSelector(Context context, ExoTrackSelection.Factory trackSelectionFactory) {
        this.trackSelectionFactory = trackSelectionFactory;
    }

    public TrackSelectionArray selectTracks(TrackGroupArray groups, BandwidthMeter bandwidthMeter) throws ExoPlaybackException {
        int[][] formatSupport = new int[groups.length][];
        ExoTrackSelection.Definition video = null;
        for (int i = 0; i < groups.length; i++) {
            formatSupport[i] = new int[groups.get(i).length];
            java.util.Arrays.fill(formatSupport[i], FORMAT_HANDLED);
            if (video == null && trackTypeOf(groups.get(i)) == C.TRACK_TYPE_VIDEO) {
                video = definition(groups.get(i), formatSupport[i]);
            }
        }
        Pair<ExoTrackSelection.Definition, AudioTrackScore> audio =
                selectAudioTrack(groups, formatSupport, 0, parameters, true);
        return new TrackSelectionArray(trackSelectionFactory.createTrackSelections(
                new ExoTrackSelection.Definition[] {video, audio == null ? null : audio.first}, bandwidthMeter));
    }

    protected Pair<ExoTrackSelection.Definition, AudioTrackScore> selectAudioTrack(TrackGroupArray groups,
            int[][] formatSupport, int mixedMimeTypeAdaptationSupports, Parameters params,
            boolean enableAdaptiveTrackSelection) throws ExoPlaybackException {
        for (int i = 0; i < groups.length; i++) {
            if (trackTypeOf(groups.get(i)) == C.TRACK_TYPE_AUDIO && (params.preferredAudioLanguage == null
                    || params.preferredAudioLanguage.equals(groups.get(i).getFormat(0).language) || i == lastAudioGroup(groups))) {
                ExoTrackSelection.Definition definition = definition(groups.get(i), formatSupport[i]);
                if (definition != null) {
                    return Pair.create(definition, new AudioTrackScore(groups.get(i).getFormat(definition.tracks[0])));
                }
            }
        }
        return null;
    }

    private static ExoTrackSelection.Definition definition(TrackGroup group, int[] formatSupport) {
        List<Integer> tracks = new ArrayList<>();
        for (int i = 0; i < group.length; i++) {
            if ((formatSupport[i] & FORMAT_HANDLED) != 0) {
                tracks.add(i);
            }
        }
        if (tracks.isEmpty()) {
            return null;
        }
        int[] indices = new int[tracks.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = tracks.get(i);
        }
        return new ExoTrackSelection.Definition(group, indices);
    }

    private static int trackTypeOf(TrackGroup group) {
        Format format = group.getFormat(0);
        String mimeType = format.sampleMimeType != null ? format.sampleMimeType : format.containerMimeType;
        if (mimeType == null) {
            return C.TRACK_TYPE_UNKNOWN;
        }
        return mimeType.startsWith("video/") ? C.TRACK_TYPE_VIDEO
                : mimeType.startsWith("audio/") ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_UNKNOWN;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    /** Takes effect at the next track selection, that is the next prepare. */
    public void setParameters(ParametersBuilder builder) {
        parameters = builder.build();
    }

    private static int lastAudioGroup(TrackGroupArray groups) {
        int last = -1;
        for (int i = 0; i < groups.length; i++) {
            if (trackTypeOf(groups.get(i)) == C.TRACK_TYPE_AUDIO) {
                last = i;
            }
        }
        return last;
    }

    /** Selection parameters: the preferred audio and text languages, null for no preference. */
    public static final class Parameters {
        public final String preferredAudioLanguage;
        public final String preferredTextLanguage;

        Parameters(String preferredAudioLanguage, String preferredTextLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
            this.preferredTextLanguage = preferredTextLanguage;
        }
    }

    public static final class ParametersBuilder {
        private String preferredAudioLanguage;
        private String preferredTextLanguage;

        ParametersBuilder(Parameters parameters) {
            preferredAudioLanguage = parameters.preferredAudioLanguage;
            preferredTextLanguage = parameters.preferredTextLanguage;
        }

        public ParametersBuilder setPreferredAudioLanguage(String language) {
            preferredAudioLanguage = language;
            return this;
        }

        public ParametersBuilder setPreferredTextLanguage(String language) {
            preferredTextLanguage = language;
            return this;
        }

        public Parameters build() {
            return new Parameters(preferredAudioLanguage, preferredTextLanguage);
        }
    }

    public static final class AudioTrackScore {
        public final Format format;

        public AudioTrackScore(Format format) {
            this.format = format;
        }
    }
}
