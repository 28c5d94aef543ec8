/*
 * Runs tasks on a ThreadPoolExecutor that reports each one to an optional ExecutorListener and
 * logs start and finish for Named tasks. submit asks the listener first; a veto returns null. The
 * listener is attached to TaskCallback tasks that request rescheduling. Rejected tasks are not
 * dropped at once: RetryRejectedHandler blocks the submitter for 500 ms and resubmits while the
 * executor is still running.
 */
package app.download.api.concurrent;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CnCThreadPoolExecutor extends ThreadPoolExecutor {

    public ExecutorListener listener;

    public CnCThreadPoolExecutor(int coreThreads, int maxThreads, final ThreadFactory threadFactory) {
        // With this unbounded queue, offers never fail, so the pool never grows past coreThreads
        // and maxThreads has no effect. The 60-second keep-alive covers only threads above core,
        // so core threads stay alive.
        super(coreThreads, maxThreads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
        setRejectedExecutionHandler(createRejectionHandler());
    }

    public CnCThreadPoolExecutor(int coreThreads, int maxThreads, final ThreadFactory threadFactory, BlockingQueue queue) {
        super(coreThreads, maxThreads, 60, TimeUnit.SECONDS, queue, threadFactory);
        setRejectedExecutionHandler(createRejectionHandler());
        // Core threads also exit after 60 seconds idle, so an unused pool shrinks to zero threads.
        allowCoreThreadTimeOut(true);
    }

    public RejectedExecutionHandler createRejectionHandler() {
        return new RetryRejectedHandler();
    }

    public void setListener(ExecutorListener listener) {
        this.listener = listener;
    }

    @Override
    public void afterExecute(Runnable r, Throwable t) {
        if(listener != null)
            listener.onTaskFinished(r, t);
        super.afterExecute(r, t);
        // Tasks sent through submit arrive wrapped in a FutureTask, which is not Named and catches
        // the task's exception. For those, no name is logged and t is null; the name and error
        // logs apply to execute calls.
        boolean isNamedRunnable = r instanceof Named;
        if(isNamedRunnable) {
            CnCLogger.Log.info("CnCThreadPoolExecutor Finished Execution for " + ((Named)r).getName());
        }
        if (t != null) {
            if(isNamedRunnable) {
                CnCLogger.Log.info("CnCThreadPoolExecutor Finished Execution for " + ((Named)r).getName());
            }
            CnCLogger.Log.error("CnCThreadPoolExecutor Execution Finished with Error ", t);
        }
    }

    @Override
    public void beforeExecute(Thread t, Runnable r) {
        if(listener != null) {
            listener.onTaskStarting(t, r);
        }

        if(r instanceof Named)
            CnCLogger.Log.info("CnCThreadPoolExecutor Starting Execution for " + ((Named)r).getName());
        super.beforeExecute(t, r);
    }

    public <T> RunnableFuture<T> newTaskFor(final FutureTask<T> futureTask, final Runnable runnable, final Object o, final List throwableList) {
        return null;
    }

    @Override
    public void purge() {
        super.purge();
    }

    @Override
    public long getTaskCount() {
        return super.getTaskCount();
    }

    @Override
    public boolean remove(final Runnable task) {
        return super.remove(task);
    }

    /**
     * Runs on the thread that called execute or submit. After shutdown the task is dropped without
     * an exception. If the sleep is interrupted, the interrupt flag is restored and the task is
     * dropped.
     */
    public static class RetryRejectedHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
            // only retry while the executor is neither terminating nor shut down
            if (!executor.isShutdown() && !executor.isTerminating()) {
                /*
                block the submitting thread a little before retrying
                 */
                CnCLogger.Log.info("CnCThreadPoolExecutor.Rejection Rejected Execution for "+r.toString()+" waiting a moment");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                CnCLogger.Log.info("CnCThreadPoolExecutor.Rejection Retrying rejected Execution for "+r.toString()+".");
                // This goes back through execute, so a pool that is still saturated rejects again
                // and re-enters this handler. The caller stays blocked in 500 ms steps until a
                // slot frees or shutdown begins.
                executor.execute(r);
            }
        }
    }

    @Override
    public Future<?> submit(Runnable task) {
        // Callers must handle a null Future. Calling execute directly skips this check and
        // onSubmitted.
        if(listener != null && !listener.acceptTask(task)) {
            return null;
        }
        if(listener != null) {
            // NamedTask returns false from shouldReschedule, so its subclasses are attached only
            // if they override it.
            if(task instanceof TaskHook.TaskCallback && ((TaskHook.TaskCallback)task).shouldReschedule()) {
                ((TaskHook.TaskCallback)task).attach(listener);
            }
        }
        Future future = super.submit(task);
        if(listener != null) {
            listener.onSubmitted(task, future);
        }
        return future;
    }

    public interface ExecutorListener extends TaskHook{

        boolean acceptTask(Runnable r);
        void onTaskStarting(Thread t, Runnable r);
        void onSubmitted(Runnable task, Future<?> future);
        void onTaskFinished(Runnable r, Throwable t);
        boolean shouldRetry(Runnable r);
    }
}
