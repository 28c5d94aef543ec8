package com.google.android.exoplayer2;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.14.1's ParserException: input that could not be parsed. */
public class ParserException extends IOException {
    public ParserException(String message) {
        super(message);
    }

    public ParserException(Throwable cause) {
        super(cause);
    }
}
