package com.briridor.virtuososdk.client;

/**
 * This interface defines methods for performing operations on the Backplane service.
 */
public interface IBackplane {
    /** Observer for fetchDevices(). */
    public interface IBackplaneDevicesObserver {
        /** Called when the device list has been fetched */
        void onDevicesFound(IBackplaneDevice[] devices);
    }

    /**
     * Current Backplane configuration; see IBackplaneSettings.
     */
    public IBackplaneSettings getSettings();

    /**
     * Throws BackplaneException if registration fails.
     */
    public void registerDevice(IBackplaneDevice device) throws BackplaneException;

    public void unregister() throws BackplaneException;

    public int getDeviceCount();

    /**
     * The result arrives through the observer, not as a return value.
     */
    public void fetchDevices(IBackplaneDevicesObserver observer) throws BackplaneException;

    public long getLastUpdate();
}
