// Stand-in for the speech vendor's audio toolkit (not served): a named HandlerThread.
package audio.util.impl;

import android.os.HandlerThread;

import audio.util.common.TaskRunner;
import audio.util.common.WorkerThread;

public class WorkerThreadImpl implements WorkerThread {
    public final HandlerThread thread;
    public TaskRunner taskRunner;

    public WorkerThreadImpl(String name) {
        thread = new HandlerThread(name);
    }

    @Override
    public void startWorker() {
        thread.start();
        taskRunner = new TaskRunnerImpl(thread.getLooper());
    }

    @Override
    public void stopWorker() {
        thread.quitSafely();
    }

    @Override
    public TaskRunner getTaskRunner() {
        return taskRunner;
    }
}
