package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A reentrant lock whose conditions can be bound to a predicate: a waiter sleeps until the
 * predicate passes for its key, and each signalAll lets the waiters test it again.
 */
public class CnCReentrantLock extends ReentrantLock {

    public interface Predicate<T> {
        boolean test(T key);
    }

    public <T> CnCCondition<T> newPredicateCondition(Predicate<T> predicate) {
        return new CnCCondition<>(newCondition(), predicate);
    }

    /** Used with the lock held, like any Condition. */
    public static final class CnCCondition<T> {
        private final Condition condition;
        private final Predicate<T> predicate;

        CnCCondition(Condition condition, Predicate<T> predicate) {
            this.condition = condition;
            this.predicate = predicate;
        }

        public void await() throws InterruptedException {
            await(null);
        }

        public void await(T key) throws InterruptedException {
            while (!predicate.test(key)) {
                condition.await();
            }
        }

        public void signalAll() {
            condition.signalAll();
        }
    }
}
