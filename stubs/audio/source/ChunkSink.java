// Stand-in for the speech vendor's audio toolkit (not served): the consumer a source notifies when
// it starts, has chunks and ends; it pulls the chunks with nextChunkFor.
package audio.source;

import audio.util.common.TaskRunner;

public abstract class ChunkSink<T extends Chunk> {
    public final TaskRunner taskRunner;

    public ChunkSink(TaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }

    public abstract void onStarted(AudioSource<T> source);

    public abstract void onChunkAvailable(AudioSource<T> source);

    public abstract void onEnded(AudioSource<T> source);
}
