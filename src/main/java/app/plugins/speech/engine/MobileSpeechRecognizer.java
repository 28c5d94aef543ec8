package app.plugins.speech.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import app.zalneren.event.EventDispatcher;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import speech.recognition.model.ErrorEvent;
import speech.recognition.model.ErrorKind;
import speech.recognition.model.FlowEvent;
import speech.recognition.model.ParsedFlowParams;

/**
 * Recognizes with the platform's SpeechRecognizer: the top result goes to Dart as a media search,
 * errors as ErrorEvents, and the RMS level to the level callback.
 */
public final class MobileSpeechRecognizer implements SpeechRecognizerEngine, RecognitionListener {
    public static final String STATE_LISTENING = "listening";
    public static final String STATE_STOPPED = "stopped";
    public static final String TYPE_MEDIA_SEARCH = "mediaSearch";

    public final Context context;
    public final Function1<Double, Unit> levelCallback;
    public final EventDispatcher dispatcher;
    public ParsedFlowParams params;
    public SpeechRecognizer recognizer;

    public MobileSpeechRecognizer(Context context, Function1<Double, Unit> levelCallback, EventDispatcher dispatcher) {
        this.context = context;
        this.levelCallback = levelCallback;
        this.dispatcher = dispatcher;
    }

    @Override
    public void initialize(ParsedFlowParams params) {
        this.params = params;
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(this);
        }
    }

    @Override
    public void startRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (params != null && !params.language.isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, params.language);
        }
        recognizer.startListening(intent);
    }

    @Override
    public void stopRecognition() {
        recognizer.stopListening();
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        dispatcher.postState(STATE_LISTENING);
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        dispatcher.postOnMain(() -> levelCallback.invoke((double) rmsdB));
    }

    @Override
    public void onBufferReceived(byte[] bytes) {
    }

    @Override
    public void onEndOfSpeech() {
        dispatcher.postState(STATE_STOPPED);
    }

    @Override
    public void onError(int error) {
        dispatcher.postError(new ErrorEvent(errorKind(error), "SpeechRecognizer error " + error));
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (texts == null || texts.isEmpty()) {
            dispatcher.postError(new ErrorEvent(ErrorKind.CouldNotHear));
            return;
        }
        String text = texts.get(0);
        dispatcher.postResult(new FlowEvent.ResponseFlowEvent(TYPE_MEDIA_SEARCH, text, text, null));
    }

    @Override
    public void onPartialResults(Bundle bundle) {
    }

    @Override
    public void onEvent(int type, Bundle bundle) {
    }

    /** Silence and a timeout were not heard; no match was not understood; the rest may pass on retry. */
    public static ErrorKind errorKind(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return ErrorKind.CouldNotHear;
            case SpeechRecognizer.ERROR_NO_MATCH:
                return ErrorKind.LiteralNotRecognized;
            default:
                return ErrorKind.TryAgain;
        }
    }
}
