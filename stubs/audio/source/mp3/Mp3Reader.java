// Stand-in for the speech vendor's audio toolkit (not served): splits an MPEG audio layer III
// stream into frames by their headers (an ID3v2 tag in front is skipped).
package audio.source.mp3;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Mp3Reader {
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] RATES_V1 = {44100, 48000, 32000};

    public final BufferedInputStream in;

    public Mp3Reader(InputStream in) {
        this.in = new BufferedInputStream(in);
    }

    /** Skips an ID3v2 tag at the start, if there is one. */
    public void open() {
        try {
            in.mark(10);
            byte[] head = new byte[10];
            int n = in.readNBytes(head, 0, 10);
            if (n == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                long size = (head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f);
                in.skipNBytes(size);
            } else {
                in.reset();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read MP3 stream", e);
        }
    }

    /** Length in bytes of the frame at the current position, or -1 at the end or on a bad header. */
    public int getNextFrameLength() {
        try {
            in.mark(4);
            byte[] h = new byte[4];
            int n = in.readNBytes(h, 0, 4);
            in.reset();
            if (n < 4 || (h[0] & 0xff) != 0xff || (h[1] & 0xe0) != 0xe0 || (h[1] & 0x06) != 0x02) {
                return -1;
            }
            int version = (h[1] >> 3) & 3;
            int bitrateIndex = (h[2] >> 4) & 0x0f;
            int rateIndex = (h[2] >> 2) & 3;
            if (version == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                return -1;
            }
            boolean mpeg1 = version == 3;
            int sampleRate = RATES_V1[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int bitrate = (mpeg1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
            int padding = (h[2] >> 1) & 1;
            return (mpeg1 ? 144 : 72) * bitrate / sampleRate + padding;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Reads the next frame into buffer; returns its length, or -1 at the end. */
    public int readFrame(byte[] buffer) {
        int length = getNextFrameLength();
        if (length <= 0) {
            return -1;
        }
        try {
            return in.readNBytes(buffer, 0, Math.min(length, buffer.length));
        } catch (IOException e) {
            return -1;
        }
    }
}
