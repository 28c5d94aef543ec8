/*
 * Callbacks for a cast media session: errors with a player state, media status changes, position
 * and duration progress, track list changes, and the end of the session.
 */
package app.cast.player;

import app.model.PlayerState;
import cast.media.ChromeCastMedia;
import cast.media.ChromeCastMediaTrack;
import java.util.List;

public interface SessionCallback {
    public void onErrorOccurred(PlayerState playerState);

    public void onMediaStatusChanged(ChromeCastMedia chromeCastMedia);

    public void onProgress(long position, long duration);

    public void onSessionEnded();

    public void onTracksChanged(List<ChromeCastMediaTrack> list);
}
