package app.filewatch;

import android.content.Context;
import android.net.NetworkInfo;

/**
 * Provides network status and connectivity change notifications
 *
 */
public interface NetworkMonitor
{
    /**
     * Gets the current network status
     *
     * @param context the context
     * @return the network status
     */
    NetworkStatus currentStatus(Context context);
    /**
     * Listeners added here receive onConnectivityChange for every connectivity change, together
     * with the flag passed with it.
     */
    void addConnectivityListener(final ConnectivityListener listener);
    void removeConnectivityListener(final ConnectivityListener listener);

    interface ConnectivityListener
    {
        /**
         * Fired for any change in connectivity
         *
         * @param status the current status
         * @param userIncited flag passed with the change
         */
        void onConnectivityChange(final NetworkStatus status, final boolean userIncited);

    }

    /**
     * Connection details expressed with the android.net.NetworkInfo state types.
     */
    interface NetworkStatus
    {
        NetworkInfo.DetailedState getDetailedState();
        NetworkInfo.State getState();
        boolean isRoaming();
        boolean isConnected();
        boolean isAvailable();
        boolean isConnectedOrConnecting();
        int getType();
        String getTypeName();
    }

    /**
     *
     * Stops collecting network information and releases resources
     */
    void release();
}
