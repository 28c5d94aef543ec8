/*
 * Runnable that is both Comparable and Comparator over its own type and exposes a priority and a
 * sequence number.
 */
package app.download.api.concurrent;

import java.util.Comparator;

public interface PrioritizedTask extends Runnable, Comparator<PrioritizedTask>, Comparable<PrioritizedTask> {

    int getPriority();

    int getSequence();
}
