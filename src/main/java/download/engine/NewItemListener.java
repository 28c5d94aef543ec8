package download.engine;

/**
 * FastPlayManager implements this by posting work to its own handler thread.
 */
public interface NewItemListener {

    /**
     * Called when a new item is added to the download database.
     *
     *
     */
    void newItem();
}
