package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

import com.briridor.exoplayer.com.google.android.exoplayer.extractor.mp4.FragmentedMp4Extractor;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ExoPlayer 1's ExtractorSampleSource (as repackaged for the SDK), reduced to what the
 * key fetcher uses: the default extractors and the holder that picks one by sniffing the input.
 */
public final class ExtractorSampleSource {
    public static final List<Class<? extends Extractor>> DEFAULT_EXTRACTOR_CLASSES =
            Collections.singletonList(FragmentedMp4Extractor.class);

    private ExtractorSampleSource() {
    }

    public static final class UnrecognizedInputFormatException extends IOException {
        public UnrecognizedInputFormatException(Extractor[] extractors) {
            super("None of the available extractors (" + extractors.length + ") could read the stream.");
        }
    }

    public static final class ExtractorHolder {
        private final Extractor[] extractors;
        private final ExtractorOutput extractorOutput;

        public ExtractorHolder(Extractor[] extractors, ExtractorOutput extractorOutput) {
            this.extractors = extractors;
            this.extractorOutput = extractorOutput;
        }

        public Extractor selectExtractor(ExtractorInput input) throws IOException, InterruptedException {
            for (Extractor extractor : extractors) {
                boolean sniffed;
                try {
                    sniffed = extractor.sniff(input);
                } catch (java.io.EOFException e) {
                    sniffed = false;
                } finally {
                    input.resetPeekPosition();
                }
                if (sniffed) {
                    extractor.init(extractorOutput);
                    return extractor;
                }
            }
            throw new UnrecognizedInputFormatException(extractors);
        }
    }
}
