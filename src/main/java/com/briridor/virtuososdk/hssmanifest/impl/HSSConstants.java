package com.briridor.virtuososdk.hssmanifest.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Values of a Smooth Streaming manifest. */
public final class HSSConstants {

    /** The Subtype values a text StreamIndex may carry: captions, subtitles, descriptions, chapters, metadata. */
    public static final List<String> TEXT_SUBTYPES = Collections.unmodifiableList(
            Arrays.asList("CAPT", "SUBT", "DESC", "CHAP", "META", "DATA", "SCMD", "CTRL"));

    private HSSConstants() {
    }
}
