/*
 * Defines the tracker operations that AnalyticsPlugin calls for each channel method. It extends
 * ErrorReporter, so an implementation also supplies report, which ConvivaAnalyticsTracker
 * overrides. Methods take already-converted values, not raw channel arguments.
 */
package horizon.analytics.conviva;

import conviva.model.ConvivaCustomInfo;
import conviva.model.ConvivaDeviceInfo;
import conviva.model.ConvivaPlaybackEvent;
import conviva.model.ConvivaSettingsInfo;
import channel.bridge.ErrorReporter;

public interface AnalyticsTracker extends ErrorReporter {
    void onAppBackground();

    void onBuffering();

    void onBitrate(double bitrate);

    void updateDeviceInfo(ConvivaDeviceInfo convivaDeviceInfo);

    void onPause();

    void onUserWaitStarted();

    void onUserWaitEnded();

    void onSeekEnded(double position);

    void onPlaybackEnded();

    void startSession(ConvivaDeviceInfo convivaDeviceInfo, ConvivaSettingsInfo convivaSettingsInfo);

    void trackPlaybackEvent(ConvivaPlaybackEvent convivaPlaybackEvent);

    void onAppForeground();

    void onPlay();

    void setStreamUrl(String streamUrl);

    void onFatalError(String message);

    void setCustomInfo(ConvivaCustomInfo convivaCustomInfo);

    void endSession();

    void trackAppEvent(String convivaEvent);

    void stop();

    /**
     * AnalyticsPlugin's dispatch never calls setPlayer, so any other caller must attach the
     * player.
     */
    void setPlayer(Object player);

    void onSeekStarted(double position);
}
