package com.briridor.virtuososdk.client;

import android.content.Context;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.URL;

/**
 * The main entry for global Virtuoso operations.
 */
public class Virtuoso {
    /**
     * Create a new SDK instance
     *
     * @param context The context
     * @throws IllegalArgumentException if the context is null.
     */
    public Virtuoso(Context context) {
        // A null context is rejected before any initialisation. CommonUtil is set up before the
        // content box is created. Only the application context is kept, so no Activity is retained
        // by the SDK.
        if (context != null) {
            CommonUtil.initialize(context.getApplicationContext());
        } else {
            throw new IllegalArgumentException("Context is invalid");
        }

        this.initContentBox(context);
    }

    /**
     * Initializes the content box
     *
     * @param context The context.
     */
    public final void initContentBox(Context context) {
        // Calling this again replaces contentBox with a new instance.
        contentBox = new VirtuosoContentBox(context.getApplicationContext());
    }

    /**
     * Add an observer to this instance.
     *
     * @param observer A notifiable observer callback
     */
    public void addObserver(Observers.IObserver observer) {
        // Every delegating method dereferences contentBox. It is set by the constructor, but it is
        // a public, writable field.
        contentBox.addObserver(observer);
    }

    /**
     * Gets the storage used
     *
     * @return The storage used
     */
    public long getStorageUsed() {
        return (long) contentBox.getStorageUsed();
    }

    /**
     * Returns the usable available storage
     *
     * @return the available storage in megabytes, or -1 without storage statistics
     */
    public long getAvailableStorage() {
        return (long) contentBox.getAvailableStorage();
    }

    /**
     * Returns the cell data quota used
     *
     * @return the cell data used, in megabytes
     */
    public long getCellQuotaUsed() {
        return (long) contentBox.getCellQuotaUsed();
    }

    /**
     * Log in to the backplane and register for push notifications
     *
     * @param url        - the backplane url
     * @param userId     - the user
     * @param deviceId   - the external device id, or null
     * @param publicKey  - the application key
     * @param privateKey - the application secret
     * @param observer   - the observer of the push registration result
     */
    public void registerForPush(URL url, String userId, String deviceId, String publicKey, String privateKey, IPushRegistrationObserver observer) {
        // Arguments are passed to startup in the same order they are received.
        contentBox.startup(url, userId, deviceId, publicKey, privateKey, observer);
    }

    /**
     * Determine if the battery allows downloads
     *
     * @return true if the battery level meets the threshold
     */
    public boolean isPowerOk() {
        return contentBox.isPowerOk();
    }

    /**
     * Determine if cell data quota remains
     *
     * @return true if the quota is unlimited or not used up
     */
    public boolean hasCellQuota() {
        return contentBox.hasCellQuota();
    }

    /**
     * Determine if there is enough storage to allow for downloads
     *
     * @return true if enough space is available, otherwise false
     */
    public boolean isStorageReady() {
        return contentBox.isStorageReady();
    }

    /**
     * Determine if this instance is connected
     *
     * @return true if connected
     */
    public boolean isConnected() {
        return contentBox.isAllowedOnCurrentNetwork();
    }


    /**
     * Get the global Settings instance
     *
     * @return the global settings instance
     */
    public ISettings getSettings() {
        return contentBox.getSettings();
    }

    /**
     * Return an instance of the asset manager
     *
     * @return the instance
     */
    public IAssetManager getAssetManager() {
        return contentBox.getAssetManager();
    }


    /**
     * Return the instance of the service
     *
     * @return the instance
     */
    public IService getService() {
        return contentBox.getService();
    }

    /**
     * Return the instance of the Backplane service.
     *
     * @return the Backplane service instance
     */
    public IBackplane getBackplane() {
        return contentBox.getBackplane();
    }

    /**
     * Start the service.
     */
    public void start() {
        contentBox.onResume();
    }

    /**
     * Stop the service.
     */
    public void stop() {
        contentBox.onPause();
    }

    /**
     * Remove an observer from the instance.
     *
     * @param observer the observer to be removed
     */
    public void removeObserver(Observers.IObserver observer) {
        contentBox.removeObserver(observer);
    }

    /**
     * The instance of the Content Box
     */
    public VirtuosoContentBox contentBox = null;
}
