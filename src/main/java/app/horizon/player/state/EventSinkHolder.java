/*
 * Keeps one nullable Flutter event sink per player event stream, such as buffering, playing, seek,
 * error, tracks, cues and metadata, alongside an optional PlaybackEventMapper for errors. Each
 * field is a plain slot whose getter and setter do no checks, so any sink may be null when read.
 * runOnMainThread moves work onto the Android main thread, where Flutter expects event sinks to be
 * called. It does this by posting the work to a Handler bound to the main looper.
 */
package app.horizon.player.state;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import io.flutter.plugin.common.EventChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class EventSinkHolder {

    /**
     * Built on the main looper, so it posts to the main thread no matter which thread constructs
     * the holder.
     */
    @NotNull
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Sinks start null and stay null until their setter runs; passing null to a setter clears the
     * slot again.
     */
    @Nullable
    public EventChannel.EventSink bufferingSink;

    @Nullable
    public EventChannel.EventSink playingSink;

    @Nullable
    public EventChannel.EventSink endedSink;

    @Nullable
    public EventChannel.EventSink seekSink;

    @Nullable
    public EventChannel.EventSink errorSink;

    /**
     * The mapper keeps the delegate sink it was constructed with, so it does not follow later
     * changes to errorSink.
     */
    @Nullable
    public PlaybackEventMapper eventMapper;
    @Nullable
    public EventChannel.EventSink readySink;

    @Nullable
    public EventChannel.EventSink bandwidthSink;

    @Nullable
    public EventChannel.EventSink sizeSink;

    @Nullable
    public EventChannel.EventSink volumeSink;

    @Nullable
    public EventChannel.EventSink tracksSink;
    public EventChannel.EventSink loadingSink;
    @Nullable
    public EventChannel.EventSink cuesSink;
    @Nullable
    public EventChannel.EventSink metadataSink;

    @Nullable
    public final EventChannel.EventSink getBufferingSink() {
        return this.bufferingSink;
    }

    public final void setBufferingSink(@Nullable EventChannel.EventSink bufferingSink) {
        this.bufferingSink = bufferingSink;
    }

    @Nullable
    public final EventChannel.EventSink getPlayingSink() {
        return this.playingSink;
    }

    public final void setPlayingSink(@Nullable EventChannel.EventSink playingSink) {
        this.playingSink = playingSink;
    }

    @Nullable
    public final EventChannel.EventSink getEndedSink() {
        return this.endedSink;
    }

    public final void setEndedSink(@Nullable EventChannel.EventSink endedSink) {
        this.endedSink = endedSink;
    }

    @Nullable
    public final EventChannel.EventSink getSeekSink() {
        return this.seekSink;
    }

    public final void setSeekSink(@Nullable EventChannel.EventSink seekSink) {
        this.seekSink = seekSink;
    }

    @Nullable
    public final EventChannel.EventSink getErrorSink() {
        return this.errorSink;
    }

    /**
     * Replaces only the raw error sink; an eventMapper that is already set keeps sending to the
     * sink it was built with.
     */
    public final void setErrorSink(@Nullable EventChannel.EventSink errorSink) {
        this.errorSink = errorSink;
    }

    @Nullable
    public final PlaybackEventMapper getEventMapper() {
        return this.eventMapper;
    }

    /**
     * Setting null drops the mapper; nothing here rebuilds it from errorSink.
     */
    public final void setEventMapper(@Nullable PlaybackEventMapper eventMapper) {
        this.eventMapper = eventMapper;
    }


    @Nullable
    public final EventChannel.EventSink getReadySink() {
        return this.readySink;
    }

    public final void setReadySink(@Nullable EventChannel.EventSink readySink) {
        this.readySink = readySink;
    }

    @Nullable
    public final EventChannel.EventSink getBandwidthSink() {
        return bandwidthSink;
    }

    public final void setBandwidthSink(@Nullable EventChannel.EventSink bandwidthSink) {
        this.bandwidthSink = bandwidthSink;
    }

    @Nullable
    public final EventChannel.EventSink getSizeSink() {
        return sizeSink;
    }

    public final void setSizeSink(@Nullable EventChannel.EventSink sizeSink) {
        this.sizeSink = sizeSink;
    }

    @Nullable
    public final EventChannel.EventSink getVolumeSink() {
        return volumeSink;
    }

    public final void setVolumeSink(@Nullable EventChannel.EventSink volumeSink) {
        this.volumeSink = volumeSink;
    }

    @Nullable
    public final EventChannel.EventSink getTracksSink() {
        return tracksSink;
    }

    public final void setTracksSink(@Nullable EventChannel.EventSink tracksSink) {
        this.tracksSink = tracksSink;
    }

    @Nullable
    public final EventChannel.EventSink getLoadingSink() {
        return this.loadingSink;
    }

    public final void setLoadingSink(@Nullable EventChannel.EventSink loadingSink) {
        this.loadingSink = loadingSink;
    }

    @Nullable
    public final EventChannel.EventSink getCuesSink() {
        return cuesSink;
    }

    public final void setCuesSink(@Nullable EventChannel.EventSink cuesSink) {
        this.cuesSink = cuesSink;
    }

    @Nullable
    public final EventChannel.EventSink getMetadataSink() {
        return metadataSink;
    }

    public final void setMetadataSink(@Nullable EventChannel.EventSink metadataSink) {
        this.metadataSink = metadataSink;
    }

    /**
     * Posting is asynchronous even when called from the main thread: this method returns at once
     * and the function runs later, after work already queued. Functions posted here run in the
     * order they were posted.
     */
    public final void runOnMainThread(@NotNull Function0<Unit> runnable) {
        mainHandler.post(new ActionRunnable(runnable));
    }
}
