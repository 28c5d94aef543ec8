/*
 * Source fed from outside: callers push chunks, which are queued on taskRunner and announced to
 * the sink only while the source is active. start posts a StartTask that sets sourceActive and
 * then, through StartCompletion, sets active, stores the listener and announces chunks pushed
 * before start. stop clears sourceActive at once and later sends the end notification, calls
 * onStopped and clears active. sourceActive guards the start and stop calls, while active and
 * stopped track what the sink may see.
 */
package audio.source;

import java.util.ArrayList;

import audio.util.common.TaskRunner;
import audio.util.common.check.Checker;

public class PushSource<AudioChunkType extends Chunk> extends SourceBase<AudioChunkType> {
    public ArrayList<AudioChunkType> chunks;
    public boolean active;
    public boolean stopped;
    public boolean sourceActive;
    
    public ChunkListener<AudioChunkType> listener;
    public AudioType audioType;

    public interface ChunkListener<AudioChunkType extends Chunk>
    {
        void onStarted(AudioSource<AudioChunkType> src);
        void onStopped(AudioSource<AudioChunkType> src);
    }
    
    public PushSource(AudioType audioType, TaskRunner taskRunner) {
        super(taskRunner);
        Checker.checkArgNotNull("audioType", audioType);
        this.audioType = audioType;
        
        chunks = new ArrayList<AudioChunkType>();
        listener = null;
        
        active = false;
        stopped = false;
        sourceActive = false;
    }
    
    @Override
    public AudioType getAudioType() {
        return audioType;
    }

    @Override
    public boolean hasMoreChunks() {
        // Follows active, so it turns false after stop even if queued chunks remain.
        return active;
    }

    @Override
    public int availableChunks() {
        return chunks.size();
    }

    @Override
    public AudioChunkType nextChunk() {
        AudioChunkType chunk = null;
        if (!chunks.isEmpty())
        {
            chunk = chunks.get(0);
            chunks.remove(0);
        }
        return chunk;
    }
    
    @Override
    public void onSinkAttached(ChunkSink<AudioChunkType> sink) {
        // A sink attached after the source stopped with chunks left over is still told of them and
        // of the end.
        if (!active && stopped && chunks.size() > 0) {
            notifyChunkAvailable();
            notifyEnded();
        }
    }
    
    public void start(final ChunkListener<AudioChunkType> listener) {
        taskRunner.post(new StartTask(this, listener));
    }
    
    public void stop() {
        taskRunner.post(new Runnable() {
            @Override
            public void run() {
                Checker.checkState(this, sourceActive, "Audio Source cannot be stopped; already inactive.");
                sourceActive = false;

                
                taskRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        notifyEnded();
                        stopped = true;
                        if (listener != null) {
                            listener.onStopped(PushSource.this);
                        }
                        active = false;
                    }
                });
            }
        });
    }
    
    public void pushChunk(final AudioChunk chunk) {
        taskRunner.post(new Runnable() {
            @Override
            public void run() {
                // Audio types are compared by reference, so an equal but distinct AudioType fails
                // the check.
                Checker.checkState(this, (chunk.audioType == audioType), "Inconsistent Audio Type.");

                
                taskRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        chunks.add((AudioChunkType) chunk);
                        // Chunks pushed before start are kept and announced later by
                        // StartCompletion.
                        if (active)
                            notifyChunkAvailable();
                    }
                });
            }
        });
    }

}
