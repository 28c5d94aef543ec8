/*
 * A mutable holder of public fields with matching getters and setters; nothing here creates or
 * links the objects, so each field stays null until some caller sets it, and readers must check
 * for null. No access to these fields is synchronized.
 */
package cast.plugin.channel;

/**
 * Holds the sinks and mappers of the plugin's event channels.
 */
public final class ChannelRegistry {

    /**
     * textTrackMapper has the same type, so the two track slots are told apart only by which field
     * a caller uses.
     */
    public TrackMapper trackMapper;

    /**
     * Raw sinks sit beside the mappers, but each mapper keeps its own final delegate, so replacing
     * a sink here does not redirect a mapper that already exists.
     */
    public io.flutter.plugin.common.EventChannel.EventSink tracksSink;

    /**
     * Despite its type name, AudioTrackMapper maps lists of ChromeCastDevice entries (name, id,
     * isSelected).
     */
    public AudioTrackMapper audioTrackMapper;

    public io.flutter.plugin.common.EventChannel.EventSink mediaStatusSink;

    public MediaInfoMapper mediaInfoMapper;

    public PlaybackStateMapper playbackStateMapper;

    public io.flutter.plugin.common.EventChannel.EventSink playbackStateSink;

    /**
     * Besides sending state strings, this sink calls its own listener with a connected flag after
     * each event; that listener is fixed at construction and cannot be changed through this
     * registry.
     */
    public ConnectionStateSink connectionStateSink;

    public TrackMapper textTrackMapper;

    /**
     * Named as a mapper but typed as VolumeSink, which also calls its volume listener after each
     * value it sends.
     */
    public VolumeSink volumeMapper;

    public final TrackMapper getTrackMapper() {
        return this.trackMapper;
    }

    public final io.flutter.plugin.common.EventChannel.EventSink getTracksSink() {
        return this.tracksSink;
    }

    public final AudioTrackMapper getAudioTrackMapper() {
        return this.audioTrackMapper;
    }

    public final io.flutter.plugin.common.EventChannel.EventSink getMediaStatusSink() {
        return this.mediaStatusSink;
    }

    public final MediaInfoMapper getMediaInfoMapper() {
        return this.mediaInfoMapper;
    }

    public final PlaybackStateMapper getPlaybackStateMapper() {
        return this.playbackStateMapper;
    }

    public final io.flutter.plugin.common.EventChannel.EventSink getPlaybackStateSink() {
        return this.playbackStateSink;
    }

    public final ConnectionStateSink getConnectionStateSink() {
        return this.connectionStateSink;
    }

    public final TrackMapper getTextTrackMapper() {
        return this.textTrackMapper;
    }

    public final VolumeSink getVolumeMapper() {
        return this.volumeMapper;
    }

    public final void setTrackMapper(TrackMapper trackMapper) {
        this.trackMapper = trackMapper;
    }

    public final void setTracksSink(io.flutter.plugin.common.EventChannel.EventSink tracksSink) {
        this.tracksSink = tracksSink;
    }

    public final void setAudioTrackMapper(AudioTrackMapper audioTrackMapper) {
        this.audioTrackMapper = audioTrackMapper;
    }

    public final void setMediaStatusSink(io.flutter.plugin.common.EventChannel.EventSink mediaStatusSink) {
        this.mediaStatusSink = mediaStatusSink;
    }

    public final void setMediaInfoMapper(MediaInfoMapper mediaInfoMapper) {
        this.mediaInfoMapper = mediaInfoMapper;
    }

    public final void setPlaybackStateMapper(PlaybackStateMapper playbackStateMapper) {
        this.playbackStateMapper = playbackStateMapper;
    }

    public final void setPlaybackStateSink(io.flutter.plugin.common.EventChannel.EventSink playbackStateSink) {
        this.playbackStateSink = playbackStateSink;
    }

    public final void setConnectionStateSink(ConnectionStateSink connectionStateSink) {
        this.connectionStateSink = connectionStateSink;
    }

    public final void setTextTrackMapper(TrackMapper textTrackMapper) {
        this.textTrackMapper = textTrackMapper;
    }

    public final void setVolumeMapper(VolumeSink volumeMapper) {
        this.volumeMapper = volumeMapper;
    }
}
