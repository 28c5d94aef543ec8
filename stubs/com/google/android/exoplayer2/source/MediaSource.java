package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.14.1's MediaSource. The stand-in player has no media periods, so the
 * source itself offers its track groups and takes the track selections; load and DRM errors reach
 * the caller through onSourceError.
 */
public interface MediaSource {
    MediaItem getMediaItem();

    void prepareSource(MediaSourceCaller caller, TransferListener mediaTransferListener);

    TrackGroupArray getTrackGroups();

    void selectTracks(ExoTrackSelection[] selections);

    void releaseSource(MediaSourceCaller caller);

    interface MediaSourceCaller {
        void onSourceInfoRefreshed(MediaSource source, Timeline timeline);

        void onSourceError(MediaSource source, IOException error);
    }
}
