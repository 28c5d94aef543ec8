package sdk.core.download.manager.base.concurrent;

import app.download.api.concurrent.CnCThreadPoolExecutor;
import app.download.api.concurrent.PrioritizedTask;
import app.download.sdk.core.api.concurrent.base.AbstractMessage;

import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;

/**
 * The engine's update pool. Work waits in an ordered queue, each message wrapped with the key it
 * is tracked under and the keys it carries; a finished message goes to its callback.
 */
public class UpdateThreadPool extends CnCThreadPoolExecutor {

    public interface Callback {
        <T, E> void onComplete(T result, E source);
    }

    /** A queued message with its key and items, ordered as the message is. */
    public static class TaskRunnable extends FutureTask<Object> implements PrioritizedTask {
        public final Runnable task;
        public final Object key;
        public final List items;

        public TaskRunnable(Runnable task, Object key, List items) {
            super(task, null);
            this.task = task;
            this.key = key;
            this.items = items;
        }

        public Runnable getTask() {
            return task;
        }

        public Object getKey() {
            return key;
        }

        public List getItems() {
            return items;
        }

        @Override
        public int getPriority() {
            return task instanceof PrioritizedTask ? ((PrioritizedTask) task).getPriority() : 0;
        }

        @Override
        public int getSequence() {
            return task instanceof PrioritizedTask ? ((PrioritizedTask) task).getSequence() : 0;
        }

        @Override
        public int compareTo(PrioritizedTask other) {
            return compare(this, other);
        }

        @Override
        public int compare(PrioritizedTask a, PrioritizedTask b) {
            int order = Integer.compare(a.getPriority(), b.getPriority());
            return order != 0 ? order : Integer.compare(a.getSequence(), b.getSequence());
        }
    }

    public UpdateThreadPool(int coreThreads, int maxThreads, ThreadFactory threadFactory, OrderedBlockingDeque<PrioritizedTask> queue) {
        super(coreThreads, maxThreads, threadFactory, queue);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        if (runnable instanceof AbstractMessage) {
            AbstractMessage message = (AbstractMessage) runnable;
            return (RunnableFuture<T>) wrapTask(null, message, message.getKey(), message.getItems());
        }
        return (RunnableFuture<T>) new TaskRunnable(runnable, null, Collections.emptyList());
    }

    /** A new wrapper for the submission, taking the place of the queued one. */
    public TaskRunnable wrapTask(FutureTask queued, AbstractMessage submission, Object key, List items) {
        return new TaskRunnable(submission, key, items);
    }

    /** Starts the update threads, so that queued work runs. */
    public void resume() {
        prestartAllCoreThreads();
    }

    @Override
    public void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (r instanceof TaskRunnable && ((TaskRunnable) r).task instanceof AbstractMessage) {
            AbstractMessage message = (AbstractMessage) ((TaskRunnable) r).task;
            if (message.getCallback() != null) {
                message.getCallback().onComplete(message, this);
            }
        }
    }
}
