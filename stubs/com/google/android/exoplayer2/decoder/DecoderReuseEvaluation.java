package com.google.android.exoplayer2.decoder;

/** Stand-in for ExoPlayer 2.14.1's DecoderReuseEvaluation: the stand-in player does not report it, so only the type is used. */
public final class DecoderReuseEvaluation {
    private DecoderReuseEvaluation() {
    }
}
