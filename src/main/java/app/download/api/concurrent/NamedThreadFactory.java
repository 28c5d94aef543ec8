/*
 * Creates non-daemon threads with a fixed priority, named pool-<factory number>-<poolName>-<thread
 * number>. For example, the third factory created in the process with pool name io gives
 * pool-3-io-1, then pool-3-io-2.
 */
package app.download.api.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    /**
     * This counter is static, so factory numbers are shared by every factory in the process and
     * start at 1.
     */
    public static final AtomicInteger poolCounter = new AtomicInteger(1);

    public final ThreadGroup group;
    public final AtomicInteger threadCounter = new AtomicInteger(1);
    public final String namePrefix;
    public final int priority;

    public NamedThreadFactory(String poolName) {
        this(poolName, Thread.NORM_PRIORITY);
    }

    public NamedThreadFactory(String poolName, int priority) {
        SecurityManager s = System.getSecurityManager();
        group = (s != null) ? s.getThreadGroup() :
                Thread.currentThread().getThreadGroup();
        namePrefix = "pool-" +
                poolCounter.getAndIncrement() +
                "-" +
                poolName +
                "-";
        this.priority = priority;
    }

    public Thread newThread(Runnable r) {
        final Thread t =
                new Thread(group,
                        r,
                        namePrefix + threadCounter.getAndIncrement(),
                        0);
        // A new thread inherits daemon status from the thread that creates it, so this reset is
        // needed when a daemon thread triggers creation.
        if (t.isDaemon())
            t.setDaemon(false);
        if (t.getPriority() != priority)
            t.setPriority(priority);
        return t;
    }
}
