package app.player.debug;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;

import kotlin.jvm.functions.Function0;

/**
 * Hands the current media source to the player again and prepares it, keeping the position; runs
 * when a manifest update could not be applied to the playing source.
 */
public final class MediaSourceUpdater implements Runnable {
    public final ExoPlayer player;
    public final Function0<MediaSource> currentMediaSource;

    public MediaSourceUpdater(ExoPlayer player, Function0<MediaSource> currentMediaSource) {
        this.player = player;
        this.currentMediaSource = currentMediaSource;
    }

    @Override
    public void run() {
        MediaSource mediaSource = currentMediaSource.invoke();
        if (mediaSource != null) {
            player.setMediaSource(mediaSource, false);
            player.prepare();
        }
    }
}
