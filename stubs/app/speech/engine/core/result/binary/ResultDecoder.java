// Stand-in for the speech vendor's toolkit (not served): reads a binary recognition result. The
// format (big-endian, strings as Java modified UTF-8 with a 2-byte length) is this stand-in's, and
// the SpeechCloud stand-in writes it:
//   u16 alternatives; per alternative: u16 confidence, u16 words;
//   per word: text, u8 type, phones, u16 score, i32 start ms, i32 duration ms.
package app.speech.engine.core.result.binary;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ResultDecoder {
    private ResultDecoder() {
    }

    /** The decoded result, or null when the bytes are not a whole result. */
    public static DecodedResult decode(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int alternativeCount = in.readUnsignedShort();
            List<Alternative> alternatives = new ArrayList<>();
            for (int i = 0; i < alternativeCount; i++) {
                int confidence = in.readUnsignedShort();
                int wordCount = in.readUnsignedShort();
                List<DecodedWord> words = new ArrayList<>();
                for (int j = 0; j < wordCount; j++) {
                    words.add(new DecodedWord(in.readUTF(), in.readUnsignedByte(), in.readUTF(),
                            in.readUnsignedShort(), in.readInt(), in.readInt()));
                }
                alternatives.add(new Alternative(words, confidence));
            }
            return in.available() == 0 ? new DecodedResult(alternatives) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
