package com.briridor.exoplayer.com.google.android.exoplayer.extractor.mp4;

import java.nio.ByteBuffer;
import java.util.UUID;

/** Stand-in for ExoPlayer 1's PsshAtomUtil (as repackaged for the SDK): reads a PSSH box. */
public final class PsshAtomUtil {
    private PsshAtomUtil() {
    }

    /** The box's data for the given system id, or null if atom is not a whole PSSH box of that system. */
    public static byte[] parseSchemeSpecificData(byte[] atom, UUID uuid) {
        if (atom == null || atom.length < 32) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(atom);
        if (buffer.getInt() != atom.length || buffer.getInt() != 0x70737368) {
            return null;
        }
        int version = buffer.get();
        buffer.position(12);
        if (!uuid.equals(new UUID(buffer.getLong(), buffer.getLong()))) {
            return null;
        }
        if (version == 1) {
            buffer.position(buffer.position() + 16 * buffer.getInt());
        }
        int dataSize = buffer.getInt();
        if (dataSize != buffer.remaining()) {
            return null;
        }
        byte[] data = new byte[dataSize];
        buffer.get(data);
        return data;
    }
}
