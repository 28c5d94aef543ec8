package com.briridor.exoplayer.com.google.android.exoplayer.extractor.mp4;

import com.briridor.exoplayer.com.google.android.exoplayer.extractor.Extractor;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorInput;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorOutput;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.PositionHolder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer 1's FragmentedMp4Extractor (as repackaged for the SDK): walks the top-level
 * boxes and, at the end of moov, opens one track output for each trak and ends the tracks. Samples
 * are not read: the key fetcher stops at the first track.
 */
public final class FragmentedMp4Extractor implements Extractor {
    private static final int MOOV = 0x6D6F6F76;
    private static final int TRAK = 0x7472616B;

    private ExtractorOutput output;

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        byte[] header = new byte[8];
        input.peekFully(header, 0, 8);
        String type = new String(header, 4, 4, "US-ASCII");
        return type.equals("ftyp") || type.equals("styp") || type.equals("moov") || type.equals("sidx");
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException {
        byte[] header = new byte[8];
        if (!input.readFully(header, 0, 8, true)) {
            return RESULT_END_OF_INPUT;
        }
        ByteBuffer buffer = ByteBuffer.wrap(header);
        long size = buffer.getInt() & 0xFFFFFFFFL;
        int type = buffer.getInt();
        int headerSize = 8;
        if (size == 1) {
            byte[] largeSize = new byte[8];
            input.readFully(largeSize, 0, 8, false);
            size = ByteBuffer.wrap(largeSize).getLong();
            headerSize = 16;
        }
        if (size < headerSize || size - headerSize > Integer.MAX_VALUE) {
            throw new IOException("Unsupported box size: " + size);
        }
        int bodySize = (int) (size - headerSize);
        if (type != MOOV) {
            input.skipFully(bodySize);
            return RESULT_CONTINUE;
        }
        byte[] moov = new byte[bodySize];
        input.readFully(moov, 0, bodySize, false);
        ByteBuffer children = ByteBuffer.wrap(moov);
        int trackId = 0;
        while (children.remaining() >= 8) {
            int start = children.position();
            long childSize = children.getInt() & 0xFFFFFFFFL;
            if (children.getInt() == TRAK) {
                output.track(trackId++);
            }
            if (childSize < 8 || childSize > children.limit() - start) {
                break;
            }
            children.position((int) (start + childSize));
        }
        output.endTracks();
        return RESULT_CONTINUE;
    }
}
