/*
 * Runnable that exposes a list of items and one result of the same element type.
 */
package app.download.api.concurrent;

import java.util.List;

public interface BatchTask<D> extends Runnable {

    List<D> getItems();

    D getResult();

}
