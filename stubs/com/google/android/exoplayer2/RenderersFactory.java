package com.google.android.exoplayer2;

import android.os.Handler;

import com.google.android.exoplayer2.text.TextOutput;

/** Stand-in for ExoPlayer 2.14.1's RenderersFactory, reduced to the outputs that the stand-in player gives. */
public interface RenderersFactory {
    Renderer[] createRenderers(Handler eventHandler, TextOutput textRendererOutput);
}
