/*
 * Wraps a list with a settable index and returns the item before it, at it, or after it, wrapping
 * around at both ends.
 */
package app.widget;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class CircularBuffer<T> implements CircularIterator<T> {

    public int index;
    @NotNull
    public List<? extends T> items;

    public CircularBuffer(@NotNull List<? extends T> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        this.items = list;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    @Override
    public T next() {
        // For example, with 3 items and index 2, next() returns item 0, and with index 0,
        // previous() returns item 2. The index itself never moves. An empty list, or an index
        // outside the list, throws.
        return this.items.get(this.index == this.items.size() - 1 ? 0 : this.index + 1);
    }

    @Override
    public T previous() {
        return this.items.get((this.index == 0 ? this.items.size() : this.index) - 1);
    }

    @Override
    public T current() {
        return this.items.get(this.index);
    }
}
