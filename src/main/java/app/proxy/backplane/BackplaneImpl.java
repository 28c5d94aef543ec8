/*
 * Client-side backplane handle that checks its settings object and turns each request into a
 * broadcast or a background lookup. Every action string is built by putting packagePrefix in front
 * of a fixed suffix, so the prefix must match what VirtuosoService.ServiceMessageReceiver expects.
 * startup() only needs a server URL plus a non-empty path and base URL; the other requests go
 * through validate(), which also requires getPort() to be at least 1. Reads such as getLastUpdate
 * and getDeviceCount come straight from the shared settings builder.
 */
package app.proxy.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.download.api.BackplaneSettingsBuilder;
import app.backplane.DeviceRequest;
import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IBackplane;
import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.client.IBackplaneSettings;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Backplane implementation that passes its requests on to the service through broadcasts.
 */
public class BackplaneImpl implements IBackplane {

    private final Context context; // used for fetching the device listing
    private final String packagePrefix; // the app package prefix
    private final BackplaneSettingsBuilder settings; // the settings object

    /**
     * Construct a backplane object.
     *
     * @param context - context for fetching the device listing
     * @param packagePrefix - the prefix of the broadcast intent actions
     * @param settings - the backplane settings.
     */
    public BackplaneImpl(final Context context, final String packagePrefix, final BackplaneSettingsBuilder settings) {
        this.context = context;
        this.packagePrefix = packagePrefix;
        this.settings = settings;
    }

    /** {@inheritDoc} */
    @Override
    public IBackplaneSettings getSettings() {
        return settings;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastUpdate() {
        // Returns the settings' getPollInterval2() value unchanged; nothing in this class records
        // an update time.
        return settings.getPollInterval2();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDeviceCount() {
        // Reports settings.getPort() as the count; validate() treats a value below 1 as not
        // registered.
        return settings.getPort();
    }

    /** {@inheritDoc} */
    @Override
    public void fetchDevices(final IBackplaneDevicesObserver devicesObserver) throws BackplaneException {
        // validate() runs on the caller's thread, so configuration errors surface as
        // BackplaneException before any thread starts.
        validate(); // will throw exception if not initialized properly
        new Thread(new Runnable() {
            @Override
            public void run() {
                IBackplaneDevice[] results = null;
                try {
                    // Any failure in the lookup is logged and leaves results null rather than
                    // escaping the worker thread.
                    results = DeviceRequest.fetchDeviceList(context, packagePrefix);
                } catch (Exception ex) {
                    CnCLogger.Log.warn(BackplaneImpl.class.getName(), "caught exception retrieving device listing", ex);
                }

                try {
                    // A null observer means the result is fetched and dropped; otherwise the
                    // observer is called on this worker thread, never with null: a failed lookup
                    // arrives as an empty array.
                    if (devicesObserver != null) {
                        if (results == null)
                            results = new IBackplaneDevice[]{};
                        devicesObserver.onDevicesFound(results);
                    }
                } catch (Throwable ex) {
                    CnCLogger.Log.warn(BackplaneImpl.class.getName(), "caught exception reporting device listing", ex);
                }
            }
        }).start();
    }

    /** {@inheritDoc} */
    @Override
    public void unregister() throws BackplaneException {
        validate(); // will throw exception if not initialized properly
        final String DEREGISTER_ACTION = packagePrefix + ".virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST";
        CommonUtil.BroadcastUtil.sendActionBroadcast(DEREGISTER_ACTION, VirtuosoService.ServiceMessageReceiver.class);
    }

    /** {@inheritDoc} */
    @Override
    public void registerDevice(IBackplaneDevice device) throws BackplaneException {
        // This rejects the current device so the caller has to use unregister() for it; a null
        // device is allowed and sends a bundle without the backplane_device extra.
        validate();
        if (device != null && device.isCurrentDevice()) {
            throw new BackplaneException("To unregister current device use the unregister() api");
        }
        Bundle b = new Bundle();
        if (device != null) {
            b.putParcelable("backplane_device", device);
        }
        final String DEREGISTER_DEVICE_ACTION = packagePrefix + ".virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST";
        CommonUtil.BroadcastUtil.sendBroadcastWithExtras(DEREGISTER_DEVICE_ACTION, b, VirtuosoService.ServiceMessageReceiver.class);
    }

    /**
     * Access to the underlying settings used by this implimentation.
     *
     * @return the settings object
     */
    public BackplaneSettingsBuilder getSettings2() {
        return settings;
    }

    /**
     * Sends the backplane startup request to the service.
     *
     * @param various - sent as the download enabled flag
     */

    public void startup(boolean various) throws BackplaneException {
        // Checks only the URL and application keys, not getPort(), so it can run before the device
        // is registered, which validate() would reject.
        if (settings.getServerUrl() == null) {
            throw new BackplaneException("no backplane url");
        } else {
            if (!(TextUtils.isEmpty(settings.getPath()) || TextUtils.isEmpty(settings.getBaseUrl()))) {
                final String STARTUP_ACTION = packagePrefix + ".virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST";
                final String DOWNLOAD_ENABLED = "download_enabled";
                Bundle b = new Bundle();
                // The flag is sent as the download_enabled boolean extra.
                b.putBoolean(DOWNLOAD_ENABLED, various);
                CommonUtil.BroadcastUtil.sendBroadcastWithExtras(STARTUP_ACTION, b, VirtuosoService.ServiceMessageReceiver.class);
            } else {
                throw new BackplaneException("invalid application keys");
            }
        }
    }

    // utilities

    public final void validate() throws BackplaneException {
        // The order of checks sets which message the caller sees: with port 0 and no URL, the "Not
        // registered" error wins.
        if (settings.getPort() < 1) {
            throw new BackplaneException("Not registered - called startup method?");
        }
        if (settings.getServerUrl() == null) {
            throw new BackplaneException("no backplane url - called startup method?");
        }
        if (TextUtils.isEmpty(settings.getPath()) || TextUtils.isEmpty(settings.getBaseUrl())) {
            throw new BackplaneException("invalid application keys - called startup method?");
        }
    }


}
