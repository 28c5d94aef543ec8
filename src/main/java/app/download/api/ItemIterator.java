/*
 * Cursor over AssetRecord values. It can skip ahead, remove by position, report its size and
 * close.
 */
package app.download.api;

public interface ItemIterator {

    boolean hasNext();

    AssetRecord next();

    void skip(int count);

    void removeAt(int position);

    void close();

    int size();
}
