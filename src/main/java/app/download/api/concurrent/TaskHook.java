/*
 * Defines hooks around running a task and a TaskCallback for tasks that accept a hook.
 * CnCThreadPoolExecutor attaches its listener through attach.
 */
package app.download.api.concurrent;

public interface TaskHook {

    void beforeRun(Runnable r, Thread thread);

    boolean onFailure(Runnable r, Throwable throwable);

    interface TaskCallback {
        void attach(TaskHook hook);

        boolean shouldReschedule();
    }
}
