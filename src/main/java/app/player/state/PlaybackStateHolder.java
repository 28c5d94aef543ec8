/*
 * Contract for sharing the current player, its play-when-ready flag, and a callback that
 * invokeCallback runs.
 */
package app.player.state;

import com.google.android.exoplayer2.ExoPlayer;

import kotlin.Unit;

public interface PlaybackStateHolder {

    void setPlayWhenReady(boolean playWhenReady);

    ExoPlayer getPlayer();

    boolean isPlayWhenReady();

    void setPlayer(ExoPlayer exoPlayer);

    void setCallback(kotlin.jvm.functions.Function0<Unit> callback);

    void invokeCallback();
}
