package app.client;

import com.briridor.virtuososdk.utility.CommonUtil;

import app.download.api.PlaybackTimer;

/**
 * Hands out the SDK's trusted clock: getElapsed() is the current time in milliseconds and
 * getDuration() the same in seconds.
 */
public final class ClientBuilder {

    public PlaybackTimer build() {
        return CommonUtil.getDiModule().getPlaybackTimer();
    }
}
