package download.engine;

import android.os.Bundle;

/**
 * Facilities for monitoring current engine state
 */
public interface EngineMonitor {

    /**
     * Generate a report of current download item state
     * <p/>
     * @return Bundle containing download report
     */
    Bundle getAssetInfo(DownloadEngine2 engine);

    /**
     * Unlike the report methods, refresh, getActiveCount and isRunning take no engine argument, so
     * they work only from the monitor's own state.
     */
    void refresh();

    /**
     * Give all item status
     *
     * <p>
     *
     * @return Bundle containing download report
     */
    Bundle getStatusBundle(DownloadEngine2 engine);

    /**
     * This will give current item's downloaded percent
     *
     * <p>
     *
     * @return double breaking downloaded percentage of current item
     */
    double getProgress(DownloadEngine2 engine);

    /**
     * This will give current speed of item downloaded by CnC
     *
     * <p>
     *
     * @return double current download speed
     */
    double getSpeed(DownloadEngine2 engine);

    /**
     * Get the count of active items
     * <p/>
     * @return number of waiting items
     */
    int getActiveCount();

    /**
     * Indicate if the engine is running
     * <p/>
     * @return truth that engine is running
     */
    boolean isRunning();
}
