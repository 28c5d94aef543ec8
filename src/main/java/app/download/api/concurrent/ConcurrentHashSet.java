/*
 * Set backed by ConcurrentHashMap keys, with one shared sentinel as every value. Like the map, it
 * rejects null elements with NullPointerException, and its iterators are weakly consistent.
 */
package app.download.api.concurrent;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashSet<E> extends AbstractSet<E> implements Set<E> {

    public static final Object PRESENT = new Object();
    public transient ConcurrentHashMap<E, Object> map;

    public ConcurrentHashSet() {
        map = new ConcurrentHashMap<>();
    }

    @Override
    public boolean add(E e) {
        // put returns null only when the key was absent. A duplicate add therefore returns false
        // and leaves the set unchanged.
        return map.put(e, PRESENT) == null;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return ((AbstractMap<E, Object>) map).keySet().iterator();
    }

    @Override
    public boolean remove(Object o) {
        // PRESENT is the only value ever stored, so this is true exactly when the element was in
        // the set.
        return map.remove(o) == PRESENT;
    }

    @Override
    public int size() {
        return map.size();
    }
}
