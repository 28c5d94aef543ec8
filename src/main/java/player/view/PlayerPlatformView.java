/*
 * Wraps one ExoPlayer PlayerView so Flutter can embed it. The constructor sets up the view,
 * attaches it to the injected player and acquires the lifecycle registry. getView returns that
 * same view for the platform view's whole life.
 */
package player.view;

import android.content.Context;
import android.view.View;

import app.di.HorizonPlayer;
import app.player.debug.LifecycleRegistry;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import io.flutter.plugin.platform.PlatformView;

/// Platform view wrapping a bare ExoPlayer [PlayerView] without a UI controller.
/// The [awakeManager] is acquired on creation and released on [dispose].
public final class PlayerPlatformView implements PlatformView {
    public final Context context;
    public final HorizonPlayer player;
    public final LifecycleRegistry awakeManager;
    public View view;

    public PlayerPlatformView(Context context, HorizonPlayer player, LifecycleRegistry awakeManager) {
        this.context = context;
        this.player = player;
        this.awakeManager = awakeManager;

        PlayerView playerView = new PlayerView(context);
        playerView.setUseController(false);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        playerView.setShowShuffleButton(false);
        // RESIZE_MODE_FIT scales the video to fit inside the view while keeping its aspect ratio,
        // leaving bars where the shapes differ.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        view = playerView;

        player.attachPlayerView(playerView);
        awakeManager.acquire(context);
    }

    @Override
    public void dispose() {
        // Passes the same context that was given to acquire, so each view's acquire has a matching
        // release.
        awakeManager.release(context);
    }

    @Override
    public View getView() {
        return view;
    }
}
