// Stand-in for the speech vendor's audio toolkit (not served): runs tasks on one thread.
package audio.util.common;

public interface TaskRunner {
    /** Queues the task. */
    void post(Runnable task);

    /** Runs the task now when called on the runner's thread, else queues it. */
    void execute(Runnable task);

    void postDelayed(Runnable task, int delayMs);

    void removeCallbacks(Runnable task);
}
