package app.filewatch;

import sdk.engine.impl.monitor.power.EngineBase;

/**
 * Implement this interface for a class that can maintain a state
 *
 */
public interface StateSource
{
    /**
     * Release the state source and any resources it owns
     *
     */
    void release();

    /**
     * Add an AssetIdHolder.StateListener which will be notified on state changes
     *
     * @param listener AssetIdHolder.StateListener to attach
     */
    void addListener(EngineBase listener);

    /**
     * Remove an existing AssetIdHolder.StateListener
     *
     * @param listener AssetIdHolder.StateListener to remove
     */
    void removeListener(EngineBase listener);

    /**
     * Implement to determine if this source is active or not.
     *
     * @return true if active else false
     */
    boolean isActive();

    /**
     * The current state of this source
     *
     * @return int the current state
     */
    int getState();
}
