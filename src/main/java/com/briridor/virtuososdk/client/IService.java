package com.briridor.virtuososdk.client;

/**
 * The interface to the download service.
 */
public interface IService {

    /**
     * Indicates whether the background service is currently bound
     *
     * @return true if bound
     */
    public boolean isBound();

    /**
     * Set the observer to be notified of connection events
     *
     * @param observer The observer class that implements the {@link IConnectionObserver} interface
     */
    public void setConnectionObserver(IConnectionObserver observer);

    /**
     * Bind the interface to the engine service
     *
     * @return the result of the bind
     */
    public boolean bind();

    /**
     * Unbind the interface from the engine service
     */
    public void unbind();

    /**
     * Pause downloads
     *
     * @throws ServiceException
     */
    public void pauseDownloads() throws ServiceException;

    /**
     * Resume downloads
     *
     * @throws ServiceException
     */
    public void resumeDownloads() throws ServiceException;

    /**
     * Return the status of the service
     *
     * @return the status
     * @throws ServiceException
     */
    public int getStatus() throws ServiceException;

    /**
     * Observer interface for connection events.
     */
    public interface IConnectionObserver {
        /**
         * Called when the service is connected.
         */
        public void onConnected();

        /**
         * Called when the service is disconnected.
         */
        public void onDisconnected();
    }
}
