/*
 * Second half of a PushSource start, run on its task runner: marks the source active, installs the
 * listener, reports onStarted and announces any chunks pushed before the start.
 */
package audio.source;

public class StartCompletion implements Runnable
{
    public final StartTask startTask;

    public StartCompletion(StartTask task) {
        startTask = task;
    }

    @Override
    public void run() {
        startTask.pushSource.listener = startTask.listener;
        startTask.pushSource.active = true;
        startTask.pushSource.stopped = false;

        if (startTask.pushSource.listener != null) {
            startTask.pushSource.listener.onStarted(startTask.pushSource);
        }

        if (!startTask.pushSource.chunks.isEmpty()) {
            startTask.pushSource.notifyChunkAvailable();
        }
    }
}
