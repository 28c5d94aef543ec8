package app.filewatch;

import android.net.NetworkInfo;

/**
 * Wraps an Android {@link NetworkInfo} object to fit the {@link app.filewatch.NetworkMonitor.NetworkStatus}
 * interface.
 *
 */
public class NetworkInfoWrapper implements app.filewatch.NetworkMonitor.NetworkStatus {
        
    public NetworkInfo info;
    
    /**
     * info must be non-null, because every method calls it directly; wrap is the null-checking
     * entry point.
     */
    public NetworkInfoWrapper(NetworkInfo info) {
        this.info = info;
    }
    
    /**
     * Wraps the provided {@link NetworkInfo} object
     * @param info the {@link NetworkInfo} to wrap
     * @return a {@link app.filewatch.NetworkMonitor.NetworkStatus} wrapping the provided {@link NetworkInfo}, null if the provided {@link NetworkInfo} is null
     */
    public static app.filewatch.NetworkMonitor.NetworkStatus wrap(NetworkInfo info) {
        // Null in gives null out, so callers must null-check the returned status.
        if (info == null) return null;
        return new NetworkInfoWrapper(info);
    }

    @Override
    public boolean isConnected() {
        
        return info.isConnected();
    }

    @Override
    public int getType() {
        return info.getType();
    }

    @Override
    public boolean isAvailable() {
        // A network that is still connecting also counts as available here.
        return info.isConnectedOrConnecting();
    }
    
    @Override
    public boolean isConnectedOrConnecting() {
        return info.isConnectedOrConnecting();
    }

    @Override
    public NetworkInfo.DetailedState getDetailedState() {
        return info.getDetailedState();
    }
    
    @Override
    public NetworkInfo.State getState() {
        return info.getState();
    }

    @Override
    public boolean isRoaming() {
        return info.isAvailable();
    }

    @Override
    public String getTypeName() {
        return info.getTypeName();
    }

}
