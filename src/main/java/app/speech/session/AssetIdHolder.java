package app.speech.session;

import audio.source.AbstractSource;
import audio.source.AudioChunk;
import audio.source.AudioType;
import audio.source.FileSource;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * A prompt (earcon): 16-bit little-endian 16 kHz PCM read from a file. load() buffers its chunks
 * through a SegmentSink; the listener hears of new chunks and of the complete buffer.
 */
public class AssetIdHolder implements SegmentSink.Callback {

    public interface Listener {
        void onBufferReady(AssetIdHolder item);

        void onItemReady(AssetIdHolder item);
    }

    public final String path;
    public final List<AudioChunk> chunks = new ArrayList<>();
    public boolean complete;
    public Listener listener;

    public AssetIdHolder(String path) {
        this.path = path;
    }

    @SuppressWarnings("unchecked")
    public AbstractSource<AudioChunk> createSource() throws FileNotFoundException {
        return new FileSource(AudioType.PCM_16, new FileInputStream(path));
    }

    /** Reads the file into the buffer on the calling thread's looper. */
    public void load() throws FileNotFoundException {
        AbstractSource<AudioChunk> source = createSource();
        source.attachSink(new SegmentSink(this, this, source.taskRunner));
        source.start();
    }

    /** A listener set after chunks or the whole buffer arrived hears of them at once. */
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
        if (complete) {
            listener.onBufferReady(this);
        } else if (!chunks.isEmpty()) {
            listener.onItemReady(this);
        }
    }

    public synchronized List<AudioChunk> getChunks(int offset) {
        return new ArrayList<>(chunks.subList(Math.min(offset, chunks.size()), chunks.size()));
    }

    public synchronized void addChunk(AudioChunk chunk) {
        chunks.add(chunk);
        if (listener != null) {
            listener.onItemReady(this);
        }
    }

    @Override
    public synchronized void onFinished() {
        complete = true;
        if (listener != null) {
            listener.onBufferReady(this);
        }
    }
}
