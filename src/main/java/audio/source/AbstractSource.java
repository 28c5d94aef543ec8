/*
 * Base for sources that record on a separate executor and hand chunks to one sink, keeping
 * lifecycle flags on taskRunner. startWithSink and stop queue work on taskRunner, which updates
 * the flags and then runs the subclass's startInternal or stopInternal on the executor. When no
 * executor was supplied, a worker thread is created first. Subclasses feed audio through addChunk,
 * which appends to the shared list on taskRunner and signals the sink. They finish through close
 * or notifySourceClosed, which ends the stream once, stops any worker thread and reports success
 * or failure to the listener.
 */
package audio.source;

import java.util.LinkedList;
import java.util.List;

import audio.util.common.Logger;
import audio.util.common.TaskRunner;
import audio.util.common.WorkerThread;
import audio.util.common.check.Checker;
import audio.util.impl.WorkerThreadImpl;

/**
 * <p>Simple base class. Implementations need to implement <code>isSupportedType()</code>
 * , <code>startInternal()</code>, <code>stopInternal()</code> methods.
 * This class provides the following functions:
 * </p>
 * <p>1. starting on the executor, and notifying source ready.
 * </p> 
 *
 */
public abstract class AbstractSource<AudioChunkType extends Chunk> extends SourceBase<AudioChunkType> {

    public final AudioType audioType;
    /**
     * FIFO queue of produced chunks; addChunk appends on taskRunner and nextChunk removes from the
     * head.
     */
    public final List<AudioChunkType> chunks;
    
    /**
     * Set when the constructor gets no executor; each start then builds a fresh worker thread
     * whose task runner becomes the executor.
     */
    public boolean recorderRequired;
    public WorkerThread recorder;
    public TaskRunner executor;
    
    /**
     * started, stopping and exhausted are changed only inside tasks run on taskRunner, apart from
     * the constructor; stop reads started and stopping to ignore early or repeated calls.
     */
    public boolean started;
    public boolean stopping;
    public boolean exhausted;

    /**
     * Listener for the current run; cleared after the first close notification, so onClosed or
     * onFailed fires at most once per start.
     */
    public SourceListener<AudioChunkType> sink2;

    public interface SourceListener<AudioChunkType extends Chunk> {
        /**
         * Called when the Source has closed successfully.
         * 
         * @param src
         *            This Source.
         */
        public void onClosed(AbstractSource<AudioChunkType> src);
        
        /**
         * Called when Source is closed after a failure.
         * 
         * @param src
         *            This Source.
         */
        public void onFailed(AbstractSource<AudioChunkType> src);
        
        /**
         * Called when the Source is ready.
         * 
         * @param src
         *            This Source.
         */
        public void onPaused(AbstractSource<AudioChunkType> src);
    }

    /**
     * <p> </p>
     * @param audioType the type of audio to be recorded
     * @param executor the executor for the recording work, or null to use a new worker thread
     */
    public AbstractSource(AudioType audioType, TaskRunner executor) {
        this(audioType, executor, null);
    }
    
    /**
     * taskRunner goes to SourceBase for sink notifications, while executor runs startInternal and
     * stopInternal; the type is checked through isSupportedType before any field is set, so an
     * unsupported type fails construction.
     */
    public AbstractSource(AudioType audioType, TaskRunner executor, TaskRunner taskRunner) {
        super(taskRunner);
        
        Checker.checkArgNotNull("audioType", audioType);
        Checker.checkArg("audioType", "a type supported by this player", isSupportedType(audioType));
        
        this.audioType = audioType;
        this.chunks = new LinkedList<AudioChunkType>();

        if (executor == null) {
            this.recorderRequired = true;
            this.recorder = null;
        }
        else
            this.executor = executor;

        exhausted = false;
    }
    
    public abstract boolean isSupportedType(AudioType audioType);
    public abstract void stopInternal();
    public abstract boolean startInternal(AudioType audioType);
    
    public void stop() {
        taskRunner.post(new Runnable() {
            @Override
            public void run() {
                Logger.info(this, "Stopping recording");
                
                // Ignores a stop before start and a second stop while one is under way; stopping
                // is reset only by the next start.
                if (!started || stopping) {
                    return;
                }
                
                stopping = true;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        stopInternal();
                    }
                });
            }
        });
    }

    public void start() {
        startWithSink(null);
    }

    public void startWithSink(final SourceListener<AudioChunkType> sink) {
        taskRunner.post(new Runnable() {
            @Override
            public void run() {
                // A second start while started is true is rejected by Checker; started turns false
                // again only when the task queued by notifySourceClosed runs.
                Checker.checkState(this, !started, "Already started");
                
                // A new worker thread is needed on each start because notifySourceClosed stops and
                // drops the previous one.
                if (recorderRequired) {
                    recorder = new WorkerThreadImpl("com.nuance.dragon.toolkit.audio.sources.RecorderSource");
                    recorder.startWorker();
    
                    executor = recorder.getTaskRunner();
                }
                
                Logger.info(this, "Starting recording");
                
                // Flags are reset here so a source that has been closed can be started again.
                started = true;
                stopping = false;
                exhausted = false;
                sink2 = sink;

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Only a failed start is reported here; on success the subclass must
                        // itself call close or notifySourceClosed to end the stream.
                        boolean success = startInternal(audioType);
                        if (!success)
                            notifySourceClosed(success);
                    }
                });
            }
        });
    }
    
    public void close() {
        notifySourceClosed(true);
    }
    
    public void notifySourceClosed(final boolean success) {
        Logger.info(AbstractSource.this, "handleSourceClosed()");
        // Runs on taskRunner so state changes happen there even when this is called from the
        // executor.
        taskRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (started)
                    started = false;

                // exhausted makes repeated closes send notifyEnded and stop the worker only once;
                // the listener step below still runs whenever sink2 is set.
                if (!exhausted) {
                    exhausted = true;
                    notifyEnded();
                    if (recorder != null) {
                        recorder.stopWorker();
                        recorder = null;
                    }
                }
                
                if (sink2 != null) {
                    if (success)
                        sink2.onClosed(AbstractSource.this);
                    else
                        sink2.onFailed(AbstractSource.this);
                    sink2 = null;
                }
            }
        });
    }

    /**
     * Readiness reaches the listener as onPaused on taskRunner; without a listener nothing
     * happens.
     */
    public void notifyReady() {
        taskRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (sink2 != null)
                    sink2.onPaused(AbstractSource.this);
            }
        });
    }

    public void scheduleNotifyStarted() {
        taskRunner.execute(new Runnable() {
            @Override
            public void run() {
                notifyStarted();
            }
        });
    }

    @Override
    public AudioType getAudioType() {
        return audioType;
    }

    @Override
    public boolean hasMoreChunks() {
        // Stays true until a close is processed, even while the list is empty, so callers also
        // need availableChunks.
        return !exhausted;
    }

    @Override
    public int availableChunks() {
        return chunks.size();
    }

    @Override
    public AudioChunkType nextChunk() {
        // Returns the oldest chunk, or null when none is queued; it runs on the caller's thread,
        // unlike the append in addChunk.
        AudioChunkType pChunk = null;
        
        if (!chunks.isEmpty()) {
            pChunk = chunks.get(0);
            chunks.remove(0);
        }
            
        return pChunk;
    }
    
    public void addChunk(final AudioChunkType pChunk) {
        // The log line is written on the caller's thread; the append and the notification happen
        // later on taskRunner.
        Logger.debug(AbstractSource.this, "[LATCHK] handleNewAudio() audio:" + pChunk);
        taskRunner.execute(new Runnable() {
            @Override
            public void run() {
                chunks.add(pChunk);

                notifyChunkAvailable();
            }
        });
    }
}
