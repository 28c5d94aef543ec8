/*
 * Base for runnable tasks that carry a name, which CnCThreadPoolExecutor logs around each run.
 */
package app.download.api.concurrent;

public abstract class NamedTask<IMPL extends NamedTask> implements Named<IMPL>, Runnable, TaskHook.TaskCallback {

    public final String name;
    public final Object lock = new Object();

    public NamedTask(String name, int start, Range range, PoolMarker marker) {
        this.name = name;
    }

    /** The name is the format filled with the id, e.g. "FileStore_%d" and 7 give "FileStore_7". */
    public NamedTask(String format, int id) {
        this.name = String.format(format, id);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void attach(TaskHook hook) {
        synchronized (lock){

        }
    }

    /**
     * With false, CnCThreadPoolExecutor.submit never attaches its listener through attach unless a
     * subclass overrides this.
     */
    @Override
    public boolean shouldReschedule() {
        return false;
    }

}
