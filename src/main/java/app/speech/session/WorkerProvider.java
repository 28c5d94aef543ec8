package app.speech.session;

import android.os.ConditionVariable;

import audio.util.impl.TaskRunnerImpl;
import audio.util.impl.WorkerThreadImpl;

/** Creates prompt players: each plays on its own threads and builds its output on the main thread. */
public class WorkerProvider {
    public static WorkerProvider instance;

    public static WorkerProvider getInstance() {
        if (instance == null)
            instance = new WorkerProvider();
        return instance;
    }

    public SessionListener createWorker() {
        return new MediaWorker(new TaskRunnerImpl(android.os.Looper.getMainLooper()),
                new WorkerThreadImpl("prompt audio"), new WorkerThreadImpl("prompt queue"),
                new ConditionVariable(), new ConditionVariable(), new ConditionVariable(), new ConditionVariable());
    }
}
