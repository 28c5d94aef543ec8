package com.google.android.exoplayer2.text;

import com.google.android.exoplayer2.Format;

import java.util.Arrays;
import java.util.List;

/** Stand-in for ExoPlayer 2.14.1's SubtitleDecoderFactory and its DEFAULT, which knows the common subtitle formats. */
public interface SubtitleDecoderFactory {
    boolean supportsFormat(Format format);

    SubtitleDecoder createDecoder(Format format);

    SubtitleDecoderFactory DEFAULT = new SubtitleDecoderFactory() {
        private final List<String> mimeTypes = Arrays.asList("text/vtt", "application/ttml+xml", "application/x-subrip",
                "application/x-quicktime-tx3g", "application/x-mp4-vtt", "application/cea-608", "application/cea-708");

        @Override
        public boolean supportsFormat(Format format) {
            return mimeTypes.contains(format.sampleMimeType);
        }

        @Override
        public SubtitleDecoder createDecoder(Format format) {
            if (!supportsFormat(format)) {
                throw new IllegalArgumentException("Attempted to create decoder for unsupported MIME type: " + format.sampleMimeType);
            }
            return () -> {
            };
        }
    };
}
