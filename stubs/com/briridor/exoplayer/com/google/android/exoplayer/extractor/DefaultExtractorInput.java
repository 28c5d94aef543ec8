package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

import com.briridor.exoplayer.com.google.android.exoplayer.upstream.DataSource;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/** Stand-in for ExoPlayer 1's DefaultExtractorInput (as repackaged for the SDK): an ExtractorInput over an open DataSource. */
public final class DefaultExtractorInput implements ExtractorInput {
    private final DataSource dataSource;
    private long position;
    private byte[] peekBuffer = new byte[0];
    private int peekLength;
    private int peekPosition;

    public DefaultExtractorInput(DataSource dataSource, long position, long length) {
        this.dataSource = dataSource;
        this.position = position;
    }

    @Override
    public boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException, InterruptedException {
        int fromPeek = Math.min(peekLength, length);
        System.arraycopy(peekBuffer, 0, target, offset, fromPeek);
        consumePeek(fromPeek);
        int read = fromPeek;
        while (read < length) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            int result = dataSource.read(target, offset + read, length - read);
            if (result == -1) {
                if (allowEndOfInput && read == 0) {
                    return false;
                }
                throw new EOFException();
            }
            read += result;
            position += result;
        }
        return true;
    }

    @Override
    public void skipFully(int length) throws IOException, InterruptedException {
        byte[] scratch = new byte[Math.min(length, 4096)];
        while (length > 0) {
            int chunk = Math.min(length, scratch.length);
            readFully(scratch, 0, chunk, false);
            length -= chunk;
        }
    }

    @Override
    public void peekFully(byte[] target, int offset, int length) throws IOException, InterruptedException {
        int end = peekPosition + length;
        if (end > peekLength) {
            peekBuffer = Arrays.copyOf(peekBuffer, Math.max(end, peekBuffer.length));
            while (peekLength < end) {
                int result = dataSource.read(peekBuffer, peekLength, end - peekLength);
                if (result == -1) {
                    throw new EOFException();
                }
                peekLength += result;
            }
        }
        System.arraycopy(peekBuffer, peekPosition, target, offset, length);
        peekPosition = end;
    }

    @Override
    public void resetPeekPosition() {
        peekPosition = 0;
    }

    @Override
    public long getPosition() {
        return position;
    }

    private void consumePeek(int count) {
        position += count;
        peekLength -= count;
        peekPosition = 0;
        System.arraycopy(peekBuffer, count, peekBuffer, 0, peekLength);
    }
}
