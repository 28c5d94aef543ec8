/*
 * Connects Flutter to a speech recognition engine. On attach it opens the method channel, picks a
 * TV or mobile engine from the device type and registers four event channels. The channels and the
 * engine share one EventDispatcher. Each channel's listen callback stores its sink, or a mapper
 * wrapping it, in that dispatcher, and its cancel callback sets it back to null. Incoming method
 * calls then drive the engine.
 */
package speech.recognition;

import android.content.Context;
import android.speech.SpeechRecognizer;

import channel.bridge.EventChannelHandler;
import app.device.DeviceTypeKt;
import app.plugins.speech.engine.MobileSpeechRecognizer;
import app.plugins.speech.engine.SpeechRecognizerEngine;
import app.plugins.speech.engine.TvSpeechRecognizer;
import app.zalneren.event.ErrorEventMapper;
import app.zalneren.event.EventDispatcher;
import app.zalneren.event.SessionEventMapper;
import speech.recognition.model.ParsedFlowParams;
import app.zalneren.params.MapParamsParser;
import speech.recognition.stream.AudioLevelStreamHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;

/// Flutter plugin exposing speech recognition over a method channel and event channels.
public final class SpeechRecognitionPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /**
   * Turns the raw call arguments of an initialize call into ParsedFlowParams.
   */
  public final MapParamsParser converter = new MapParamsParser();

  /// The MethodChannel that will handle the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  public MethodChannel channel;
  public SpeechRecognizerEngine speechRecognizer;
  public Context context;
  public final EventDispatcher streamProvider = new EventDispatcher();
  /**
   * Shares streamProvider, so each amplitude goes to whatever audio-level sink is current and is
   * dropped while that sink is null.
   */
  public final AudioLevelStreamHandler streamListener = new AudioLevelStreamHandler(streamProvider);

  public final ParsedFlowParams parseArguments(Object arguments) {
    return converter.parse(arguments);
  }

  /**
   * Each EventChannelHandler gets a listen callback, a cancel callback, and a getter that reads
   * back what the listen callback stored.
   */
  public final void registerEventChannels(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    new EventChannel(flutterPluginBinding.getBinaryMessenger(), "horizon_voice_recognition/state").setStreamHandler(
      new EventChannelHandler(
        sink -> {
          streamProvider.setEventSink(sink);
          return Unit.INSTANCE;
        },
        () -> {
          streamProvider.setEventSink(null);
          return Unit.INSTANCE;
        },
        () -> streamProvider.getEventSink()
      )
    );
    new EventChannel(flutterPluginBinding.getBinaryMessenger(), "horizon_voice_recognition/result").setStreamHandler(
      new EventChannelHandler(
        sink -> {
          // The result and error channels wrap their sinks in mappers, while the state and
          // audio-level channels store the raw sink.
          streamProvider.setSessionMapper(new SessionEventMapper(sink));
          return Unit.INSTANCE;
        },
        () -> {
          streamProvider.setSessionMapper(null);
          return Unit.INSTANCE;
        },
        () -> streamProvider.getSessionMapper()
      )
    );
    new EventChannel(flutterPluginBinding.getBinaryMessenger(), "horizon_voice_recognition/error").setStreamHandler(
      new EventChannelHandler(
        sink -> {
          streamProvider.setErrorMapper(new ErrorEventMapper(sink));
          return Unit.INSTANCE;
        },
        () -> {
          streamProvider.setErrorMapper(null);
          return Unit.INSTANCE;
        },
        () -> streamProvider.getErrorMapper()
      )
    );
    // This channel name string must match the Dart side character for character.
    new EventChannel(flutterPluginBinding.getBinaryMessenger(), "horizon_voice_recognition/audionLevel").setStreamHandler(
      new EventChannelHandler(
        sink -> {
          streamProvider.setAudioLevelSink(sink);
          return Unit.INSTANCE;
        },
        () -> {
          streamProvider.setAudioLevelSink(null);
          return Unit.INSTANCE;
        },
        () -> streamProvider.getAudioLevelSink()
      )
    );
  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "horizon_voice_recognition");
    channel.setMethodCallHandler(this);
    // The application context is used both to build the engine and by the availability check.
    this.context = flutterPluginBinding.getApplicationContext();

    // The engine is chosen once per attach, and every later method call goes to that instance.
    if (DeviceTypeKt.isTv(context)) {
      speechRecognizer = new TvSpeechRecognizer(context, streamListener, streamProvider);
    } else {
      speechRecognizer = new MobileSpeechRecognizer(context, streamListener, streamProvider);
    }

    registerEventChannels(flutterPluginBinding);
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // A null method name, or any name not listed below, falls through to notImplemented.
    if (call.method != null) {
      switch (call.method) {
        case "initialize":
          // Each engine call replies with null as soon as the call returns, without waiting for
          // recognition output.
          speechRecognizer.initialize(parseArguments(call.arguments));
          result.success(null);
          return;
        case "executeRecognition":
          speechRecognizer.startRecognition();
          result.success(null);
          return;
        case "stopRecognition":
          speechRecognizer.stopRecognition();
          result.success(null);
          return;
        case "isSpeechRecognitionServicesAvailable":
          // Answers with the platform SpeechRecognizer's boolean, whichever engine was chosen.
          result.success(SpeechRecognizer.isRecognitionAvailable(context));
          return;
        default:
          break;
      }
    }
    result.notImplemented();
  }
}
