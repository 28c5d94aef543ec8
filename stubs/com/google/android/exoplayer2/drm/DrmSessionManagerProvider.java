package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.MediaItem;

/** Stand-in for ExoPlayer 2.14.1's DrmSessionManagerProvider: the session manager for a media item. */
public interface DrmSessionManagerProvider {
    DrmSessionManager get(MediaItem mediaItem);
}
