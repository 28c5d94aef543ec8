// Stand-in for the speech vendor's audio toolkit (not served): a named HandlerThread, started by
// startWorker or by the first request for its task runner.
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
        getTaskRunner();
    }

    @Override
    public void stopWorker() {
        thread.quitSafely();
    }

    @Override
    public synchronized TaskRunner getTaskRunner() {
        if (taskRunner == null) {
            thread.start();
            taskRunner = new TaskRunnerImpl(thread.getLooper());
        }
        return taskRunner;
    }
}
