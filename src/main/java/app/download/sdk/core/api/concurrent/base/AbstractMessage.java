package app.download.sdk.core.api.concurrent.base;

import app.download.api.concurrent.Named;
import app.download.api.concurrent.PrioritizedTask;

import java.util.ArrayList;
import java.util.List;

import sdk.core.download.manager.base.concurrent.UpdateThreadPool;

/**
 * A queued unit of update work: its priority, its order of submission, the key it is tracked
 * under and the keys it carries. The update pool reports the finished message to its callback.
 */
public abstract class AbstractMessage<K, IMPL> implements PrioritizedTask, Named<IMPL> {

    public final int priority;
    public final UpdateThreadPool.Callback callback;
    public final K key;
    public final int sequence;
    public final List<K> items = new ArrayList<>();
    public volatile boolean retry = false;

    public AbstractMessage(int priority, UpdateThreadPool.Callback callback, K key, int sequence) {
        this.priority = priority;
        this.callback = callback;
        this.key = key;
        this.sequence = sequence;
        items.add(key);
    }

    public K getKey() {
        return key;
    }

    public List<K> getItems() {
        return items;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public UpdateThreadPool.Callback getCallback() {
        return callback;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int getSequence() {
        return sequence;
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
