package app.speech.session;

import audio.source.AudioChunk;
import audio.source.AudioSource;
import audio.source.ChunkSink;
import audio.util.common.TaskRunner;

/**
 * Copies each received chunk into item and calls callback when onEnded() arrives.
 */
public class SegmentSink extends ChunkSink<AudioChunk>
{

    public static interface Callback
    {
        public void onFinished();
    }

    public Callback callback;
    public AssetIdHolder item;

    public SegmentSink(AssetIdHolder item, Callback callback, TaskRunner worker)
    {
        super(worker);
        this.callback = callback;
        this.item = item;
    }

    @Override
    public void onChunkAvailable(AudioSource<AudioChunk> chunk)
    {
        int ln = chunk.availableChunks();
        // Calls nextChunkFor(this) availableChunks() times and adds each result to item in order.
        for (int i = 0; i < ln; i++)
        {
            AudioChunk segment = chunk.nextChunkFor(this);
            item.addChunk(segment);
        }
    }

    @Override
    public void onStarted(AudioSource<AudioChunk> chunk)
    {

    }

    @Override
    public void onEnded(AudioSource<AudioChunk> chunk)
    {
        if (callback != null)
        {
            callback.onFinished();
        }
    }


}
