/*
 * Builds one new PlayerPlatformView for each create call; every view shares the player and
 * lifecycle registry that were given to the factory.
 */
package player.view;

import android.content.Context;

import app.di.HorizonPlayer;
import app.player.debug.LifecycleRegistry;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import io.flutter.plugin.common.StandardMessageCodec;

/// Creates [PlayerPlatformView] instances on demand from the Dart side.
public final class PlayerViewFactory extends PlatformViewFactory {
    public final HorizonPlayer player;
    public final LifecycleRegistry awakeManager;

    public PlayerViewFactory(HorizonPlayer player, LifecycleRegistry awakeManager) {
        // StandardMessageCodec decodes the creation arguments sent from Dart, but create ignores
        // them along with viewId.
        super(StandardMessageCodec.INSTANCE);
        this.player = player;
        this.awakeManager = awakeManager;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // A null context fails here instead of being passed on to PlayerPlatformView.
        if (context == null) {
            throw new NullPointerException();
        }
        return new PlayerPlatformView(context, player, awakeManager);
    }
}
