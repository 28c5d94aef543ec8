// Stand-in for the speech vendor's audio toolkit (not served): the base of every source. Its
// callbacks run on taskRunner, the main looper when none is given.
package audio.source;

import android.os.Looper;

import audio.util.common.TaskRunner;
import audio.util.impl.TaskRunnerImpl;

public abstract class AudioSource<T extends Chunk> {
    public final TaskRunner taskRunner;

    public AudioSource(TaskRunner taskRunner) {
        this.taskRunner = taskRunner != null ? taskRunner : new TaskRunnerImpl(Looper.getMainLooper());
    }

    public abstract int availableChunksFor(ChunkSink<T> sink);

    public abstract T nextChunkFor(ChunkSink<T> sink);

    public abstract void attachSink(ChunkSink<T> sink);

    public abstract void detachSink(ChunkSink<T> sink);

    public abstract int availableChunks();

    public abstract boolean hasMoreChunks();

    public abstract AudioType getAudioType();

    /** No chunk is left and none will come. */
    public boolean isEnded() {
        return !hasMoreChunks() && availableChunks() == 0;
    }
}
