/*
 * Holds one attached sink and routes chunk, start and end notifications to it, remembering start
 * and end events that happen while no sink is attached. attachSink replaces the sink and calls the
 * onSinkAttached hook. Then, on taskRunner, it replays a pending start, a chunk-available signal
 * if the stream has not ended, and a pending end, skipping all of it if another sink was attached
 * meanwhile. availableChunksFor and nextChunkFor answer only the attached sink.
 */
package audio.source;

import audio.util.common.Logger;
import audio.util.common.TaskRunner;

public abstract class SourceBase<ChunkType extends Chunk> extends AudioSource<ChunkType> {
    public boolean startPending;
    public boolean endPending;
    
    public ChunkSink<ChunkType> sink;

    public SourceBase(TaskRunner taskRunner) {
        super(taskRunner);
    }

    @Override
    public final int availableChunksFor(ChunkSink<ChunkType> sink) {
        return (sink == this.sink) ? availableChunks() : 0;
    }

    @Override
    public final ChunkType nextChunkFor(ChunkSink<ChunkType> sink) {
        return (sink == this.sink) ? nextChunk() : null;
    }
    
    @Override
    public final void attachSink(final ChunkSink<ChunkType> sink) {
        this.sink = sink;
        onSinkAttached(sink);

        taskRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (sink != SourceBase.this.sink)
                    return;

                if (startPending) {
                    startPending = false;
                    sink.onStarted(SourceBase.this);
                }

                if (!isEnded())
                    sink.onChunkAvailable(SourceBase.this);

                if (endPending)
                    sink.onEnded(SourceBase.this);
            }
        });
    }

    public abstract ChunkType nextChunk();
    
    public void notifyChunkAvailable() {
        if (sink != null)
            sink.onChunkAvailable(this);
    }
    
    public void notifyStarted() {
        if (sink != null)
            sink.onStarted(this);
        else
            startPending = true;
    }

    public void notifyEnded() {
        // Once an end has been deferred, later calls return here; with a sink attached, each call
        // reaches onEnded.
        if (endPending)
            return;

        if (sink != null)
            sink.onEnded(this);
        else
            endPending = true;
    }

    @Override
    public final void detachSink(ChunkSink<ChunkType> sink) {
        if (sink == this.sink) {
            this.sink = null;
            onSinkDetached(sink);
        } else
            Logger.warn(this, "Wrong sink disconnected");
    }
    
    public void onSinkAttached(ChunkSink<ChunkType> sink) {
    }
    
    public void onSinkDetached(ChunkSink<ChunkType> sink) {
    }
}
