/*
 * Timer that can be started, stopped, paused and reset. update feeds it progress, speed, delta and
 * total, and it can produce copies and snapshots.
 */
package app.download.api;

public interface PlaybackTimer {

    void setPausedState(boolean paused);

    void update(long progress, long speed, long delta, long total);

    void stop();

    void start();

    PlaybackTimer copy();

    void reset();

    boolean isRunning();

    PlaybackTimer snapshot();

    long getElapsed();

    long getDuration();
}
