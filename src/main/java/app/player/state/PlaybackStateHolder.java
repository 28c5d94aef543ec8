package app.player.state;

import f.j.a.b.b1;

import m.o_2;

/**
 * Holds the player, its play-when-ready flag and a single callback.
 */
public interface PlaybackStateHolder {

    void setPlayWhenReady(boolean playWhenReady);

    b1 getPlayer();

    boolean isPlayWhenReady();

    void setPlayer(b1 exoPlayer);

    void setCallback(m.u.c.a<o_2> callback);

    void invokeCallback();
}
