package speech.recognition.stream;

import app.zalneren.event.EventDispatcher;

import io.flutter.plugin.common.EventChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/// Bridges audio-level callbacks to the Flutter event stream.
/// Implements [Function1] so it can be passed directly as a `(Double) -> Unit` callback,
/// while forwarding each amplitude value to the Flutter stream via [streamProvider].
public final class AudioLevelStreamHandler implements Function1<Double, Unit> {
    public final EventDispatcher streamProvider;

    public AudioLevelStreamHandler(EventDispatcher streamProvider) {
        this.streamProvider = streamProvider;
    }

    /// Forwards [value] to the Flutter event stream, if one is listening.
    public void sendAmplitude(double value) {
        // This is the sink stored by the plugin's audio-level event channel. It is null while no
        // Dart listener is subscribed, and the value is then dropped.
        EventChannel.EventSink sink = streamProvider.getAudioLevelSink();
        if (sink != null) {
            sink.success(value);
        }
    }

    /// Lets instances be passed directly where a `(Double) -> Unit` callback is expected.
    @Override
    public Unit invoke(Double value) {
        // The Double is unboxed, so a null value throws NullPointerException.
        sendAmplitude(value);
        return Unit.INSTANCE;
    }
}
