// Stand-in for the speech vendor's audio toolkit (not served): a thread with its own task runner.
package audio.util.common;

public interface WorkerThread {
    void startWorker();

    void stopWorker();

    TaskRunner getTaskRunner();
}
