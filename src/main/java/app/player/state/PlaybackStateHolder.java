package app.player.state;

import f.j.a.b.b1;

import kotlin.Unit;

/**
 * Holds the player, its play-when-ready flag and a single callback.
 */
public interface PlaybackStateHolder {

    void setPlayWhenReady(boolean playWhenReady);

    b1 getPlayer();

    boolean isPlayWhenReady();

    void setPlayer(b1 exoPlayer);

    void setCallback(kotlin.jvm.functions.Function0<Unit> callback);

    void invokeCallback();
}
