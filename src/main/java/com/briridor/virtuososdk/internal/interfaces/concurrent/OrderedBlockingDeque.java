package com.briridor.virtuososdk.internal.interfaces.concurrent;

import app.download.api.concurrent.Transformer;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An unbounded blocking queue kept in the natural order of its elements, equal ones first in,
 * first out. The engine's pools take their work from it, and the engine removes or replaces
 * queued entries in place.
 */
public class OrderedBlockingDeque<E> extends AbstractQueue<E> implements BlockingQueue<E> {

    private final ArrayList<E> items = new ArrayList<>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();

    @SuppressWarnings("unchecked")
    @Override
    public boolean offer(E e) {
        if (e == null) {
            throw new NullPointerException();
        }
        lock.lock();
        try {
            int index = items.size();
            while (index > 0 && ((Comparable<? super E>) items.get(index - 1)).compareTo(e) > 0) {
                index--;
            }
            items.add(index, e);
            notEmpty.signal();
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void put(E e) {
        offer(e);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) {
        return offer(e);
    }

    @Override
    public E poll() {
        lock.lock();
        try {
            return items.isEmpty() ? null : items.remove(0);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E take() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            while (items.isEmpty()) {
                notEmpty.await();
            }
            return items.remove(0);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (items.isEmpty()) {
                if (nanos <= 0) {
                    return null;
                }
                nanos = notEmpty.awaitNanos(nanos);
            }
            return items.remove(0);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E peek() {
        lock.lock();
        try {
            return items.isEmpty() ? null : items.get(0);
        } finally {
            lock.unlock();
        }
    }

    public E get(int index) {
        lock.lock();
        try {
            return items.get(index);
        } finally {
            lock.unlock();
        }
    }

    public E remove(int index) {
        lock.lock();
        try {
            return items.remove(index);
        } finally {
            lock.unlock();
        }
    }

    /** Moves every entry that the filter answers true for into removed. */
    public void removeMatching(Collection<? super E> removed, Transformer<Boolean, ? super E> filter) {
        lock.lock();
        try {
            for (Iterator<E> it = items.iterator(); it.hasNext(); ) {
                E item = it.next();
                if (Boolean.TRUE.equals(filter.apply(item))) {
                    it.remove();
                    removed.add(item);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Puts the transformer's answer in place of the first entry it answers for; false when it
     * answers null for all of them.
     */
    @SuppressWarnings("unchecked")
    public boolean replaceMatching(Object submission, Transformer<?, ? super E> transformer) {
        lock.lock();
        try {
            for (int i = 0; i < items.size(); i++) {
                Object replacement = transformer.apply(items.get(i));
                if (replacement != null) {
                    items.set(i, (E) replacement);
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int size() {
        lock.lock();
        try {
            return items.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int remainingCapacity() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        return drainTo(c, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        lock.lock();
        try {
            int n = Math.min(maxElements, items.size());
            for (int i = 0; i < n; i++) {
                c.add(items.remove(0));
            }
            return n;
        } finally {
            lock.unlock();
        }
    }

    /** Iterates over a copy, so it never sees later changes. */
    @Override
    public Iterator<E> iterator() {
        lock.lock();
        try {
            final Iterator<E> copy = new ArrayList<>(items).iterator();
            return new Iterator<E>() {
                private E last;

                @Override
                public boolean hasNext() {
                    return copy.hasNext();
                }

                @Override
                public E next() {
                    last = copy.next();
                    return last;
                }

                @Override
                public void remove() {
                    if (last == null) {
                        throw new IllegalStateException();
                    }
                    lock.lock();
                    try {
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i) == last) {
                                items.remove(i);
                                break;
                            }
                        }
                    } finally {
                        lock.unlock();
                    }
                    last = null;
                }
            };
        } finally {
            lock.unlock();
        }
    }
}
