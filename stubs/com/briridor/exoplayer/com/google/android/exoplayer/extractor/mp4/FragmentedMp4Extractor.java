package com.briridor.exoplayer.com.google.android.exoplayer.extractor.mp4;

import com.briridor.exoplayer.com.google.android.exoplayer.extractor.Extractor;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorInput;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorOutput;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.PositionHolder;

import com.briridor.virtuososdk.client.drm.IDrmInitData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for ExoPlayer 1's FragmentedMp4Extractor (as repackaged for the SDK): walks the top-level
 * boxes and, at the end of moov, reports the PSSH boxes as DRM init data (the whole box for each
 * system id), opens one track output for each trak and ends the tracks. Samples are not read: the key fetcher stops at the first track.
 */
public final class FragmentedMp4Extractor implements Extractor {
    private static final int MOOV = 0x6D6F6F76;
    private static final int TRAK = 0x7472616B;
    private static final int PSSH = 0x70737368;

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
        IDrmInitData.Mapped drmInitData = new IDrmInitData.Mapped();
        while (children.remaining() >= 8) {
            int start = children.position();
            long childSize = children.getInt() & 0xFFFFFFFFL;
            int childType = children.getInt();
            if (childType == TRAK) {
                output.track(trackId++);
            }
            if (childSize < 8 || childSize > children.limit() - start) {
                break;
            }
            if (childType == PSSH && childSize >= 32) {
                UUID systemId = new UUID(children.getLong(start + 12), children.getLong(start + 20));
                byte[] atom = Arrays.copyOfRange(moov, start, (int) (start + childSize));
                drmInitData.putSchemeInitData(systemId, new IDrmInitData.SchemeInitData("video/mp4", atom));
            }
            children.position((int) (start + childSize));
        }
        if (!drmInitData.schemeInitDatas.isEmpty()) {
            output.drmInitData(drmInitData);
        }
        output.endTracks();
        return RESULT_CONTINUE;
    }
}
