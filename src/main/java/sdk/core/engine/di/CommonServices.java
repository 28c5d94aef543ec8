package sdk.core.engine.di;

import android.content.Context;

import com.briridor.virtuososdk.utility.CommonUtil;

import app.asset.storage.SyncedClock;
import app.download.api.AdManagerOps;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackController;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.download.api.playlist.PlaylistManager;
import app.download.push.PushRegistrar;
import app.filewatch.NetworkMonitor;

/**
 * The SDK's shared objects for code that is not injected, read from the SDK's
 * {@link DiComponent}.
 */
public class CommonServices {
    public DiComponent component;

    /**
     * Connects to the SDK's component; it fails while the SDK has no application context.
     */
    public synchronized DiComponent prepare() {
        if (component == null) {
            component = CommonUtil.getDiComponent();
            if (component == null)
                throw new IllegalStateException("SDK services are not available before CommonUtil.initialize");
        }
        return component;
    }

    public Context getContext() {
        return prepare().getContext();
    }

    public String getAuthority() {
        return prepare().getAuthority();
    }

    /**
     * The keystore is opened with the SDK authority, from which the key store derives its store
     * passwords.
     */
    public String getKeystorePassword() {
        return getAuthority();
    }

    public ClientSettings getSettings() {
        return prepare().getSettings();
    }

    public ConfigRegistry getConfigRegistry() {
        return prepare().getConfigRegistry();
    }

    public BackplaneSettingsBuilder getBackplaneSettings() {
        return prepare().getBackplaneSettings();
    }

    public PlaybackTimer getPlaybackTimer() {
        return prepare().getPlaybackTimer();
    }

    public SyncedClock getClockManager() {
        return prepare().getClockManager();
    }

    public SegmentedAssetManager getAssetManager() {
        return prepare().getAssetManager();
    }

    public PlaylistManager getPlaylistManager() {
        return prepare().getPlaylistManager();
    }

    public VirtuosoEventQueue getEventQueue() {
        return prepare().getEventQueue();
    }

    public AdManagerOps getAdManagerOps() {
        return prepare().getAdManagerOps();
    }

    public PushRegistrar getPushRegistrar() {
        return prepare().getPushRegistrar();
    }

    public PlaybackController getCacheController() {
        return prepare().getCacheController();
    }

    public NetworkMonitor getNetworkMonitor() {
        return prepare().getNetworkMonitor();
    }
}
