package sdk.core.engine.di;

import android.content.Context;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;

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
 * The SDK's object graph: fills the injected fields of the SDK's entry points and hands out its
 * shared objects.
 */
public interface DiComponent {
    void inject(VirtuosoContentBox contentBox);

    void inject(VirtuosoBaseWorker worker);

    void inject(VirtuosoService service);

    void inject(VirtuosoClientHTTPService service);

    Context getContext();

    String getAuthority();

    ClientSettings getSettings();

    ConfigRegistry getConfigRegistry();

    BackplaneSettingsBuilder getBackplaneSettings();

    PlaybackTimer getPlaybackTimer();

    SyncedClock getClockManager();

    SegmentedAssetManager getAssetManager();

    PlaylistManager getPlaylistManager();

    VirtuosoEventQueue getEventQueue();

    AdManagerOps getAdManagerOps();

    PushRegistrar getPushRegistrar();

    PlaybackController getCacheController();

    NetworkMonitor getNetworkMonitor();
}
