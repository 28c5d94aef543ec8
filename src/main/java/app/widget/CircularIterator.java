/*
 * Contract for wrap-around navigation: give the element before, at, or after a current position.
 */
package app.widget;

public interface CircularIterator<T> {
    public abstract T next();

    public abstract T previous();

    public abstract T current();
}
