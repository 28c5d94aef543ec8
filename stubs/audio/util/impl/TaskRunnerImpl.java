// Stand-in for the speech vendor's audio toolkit (not served): a task runner on a looper, the
// calling thread's (the main one when the thread has none).
package audio.util.impl;

import android.os.Handler;
import android.os.Looper;

import audio.util.common.TaskRunner;

public class TaskRunnerImpl implements TaskRunner {
    public final Handler handler;

    public TaskRunnerImpl() {
        this(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public TaskRunnerImpl(Looper looper) {
        handler = new Handler(looper);
    }

    @Override
    public void post(Runnable task) {
        handler.post(task);
    }

    @Override
    public void execute(Runnable task) {
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    @Override
    public void postDelayed(Runnable task, int delayMs) {
        handler.postDelayed(task, delayMs);
    }

    @Override
    public void removeCallbacks(Runnable task) {
        handler.removeCallbacks(task);
    }
}
