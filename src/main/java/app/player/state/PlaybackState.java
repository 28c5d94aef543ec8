/*
 * Mutable holder for the current ExoPlayer, the play-when-ready flag and an optional callback.
 * Each starts as null or false until set, and invokeCallback does nothing while no callback is
 * set.
 */
package app.player.state;

import com.google.android.exoplayer2.ExoPlayer;

import kotlin.Unit;

public final class PlaybackState implements PlaybackStateHolder {

    public ExoPlayer player = null;
    public boolean playWhenReady = false;
    public kotlin.jvm.functions.Function0<Unit> callback = null;

    public final kotlin.jvm.functions.Function0<Unit> getCallback() {
        return callback;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public ExoPlayer getPlayer() {
        return player;
    }

    @Override
    public boolean isPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayer(ExoPlayer player) {
        this.player = player;
    }


    @Override
    public void setCallback(kotlin.jvm.functions.Function0<Unit> callback) {
        this.callback = callback;
    }

    @Override
    public void invokeCallback() {
        // Reads the callback once into a local, so the null check and the call use the same
        // reference.
        kotlin.jvm.functions.Function0<Unit> callback = getCallback();
        if (callback != null) {
            callback.invoke();
        }
    }
}
