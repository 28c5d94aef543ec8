/*
 * Creates a LocalProxyServer from dependencies supplied by the caller, passing them on in the
 * order received. The factory keeps no state and creates a new server on each call.
 */
package app.proxy;

import android.content.Context;

import app.download.api.AdManagerOps;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.download.api.playlist.PlaylistManager;

/* 전달받은 의존성으로 LocalProxyServer 객체 만들기 */
public final class ClientServiceFactory {

    public static LocalProxyServer createProxyServer(SegmentedAssetManager engine, Context directory, PlaybackTimer clock,
                                                     ClientSettings settings, ConfigRegistry paths, VirtuosoEventQueue events,
                                                     AdManagerOps ads,  PlaylistManager services) {
      return new LocalProxyServer(engine, directory, clock, settings, paths, events, ads, services);
    }
}
