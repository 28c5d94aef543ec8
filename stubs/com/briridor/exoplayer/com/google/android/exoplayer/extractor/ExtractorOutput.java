package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

import com.briridor.virtuososdk.client.drm.IDrmInitData;

/** Stand-in for ExoPlayer 1's ExtractorOutput (as repackaged for the SDK): receives what an extractor finds. */
public interface ExtractorOutput {
    TrackOutput track(int id);

    void endTracks();

    void seekMap(SeekMap seekMap);

    void drmInitData(IDrmInitData drmInitData);
}
