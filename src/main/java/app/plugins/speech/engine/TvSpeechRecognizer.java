package app.plugins.speech.engine;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.nuance.speechkit.RecognitionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.speech.engine.core.net.CloudServices;
import app.speech.session.ConnectionFactory;
import app.speech.session.PlayerType;
import app.speech.session.RecognitionSession;
import app.speech.session.RecognitionType;
import app.speech.session.Recognizer;
import app.speech.session.RecognizerContext;
import app.speech.session.SpeechLength;
import app.speech.session.VastAd;
import app.zalneren.event.EventDispatcher;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import speech.recognition.callback.VoiceStationHandler;
import speech.recognition.model.ErrorEvent;
import speech.recognition.model.ErrorKind;
import speech.recognition.model.FlowEvent;
import speech.recognition.model.IntentModel;
import speech.recognition.model.ParsedFlowParams;
import speech.recognition.model.VoiceStationModel;

/**
 * Recognizes on the speech cloud of the flow's sessionURL and appKey, recording from the
 * microphone. With a context tag the cloud's NLU interpretation (payload "intent", "mediaName")
 * goes through the VoiceStationHandler rules, and the stations of a channel come with the app
 * server's answer ("stations", "channelName"); without one it is a dictation whose text goes to
 * Dart as a media search. The input level is sent every 100 ms while recording.
 */
public final class TvSpeechRecognizer extends VoiceStationHandler
        implements SpeechRecognizerEngine, Recognizer.Listener, RecognizerContext {
    public static final String TYPE_CHANNEL_SET = "channelSet";
    public static final int LEVEL_PERIOD_MS = 100;

    public final Context context;
    public final Function1<Double, Unit> levelCallback;
    public final EventDispatcher dispatcher;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ParsedFlowParams params;
    public CloudServices server;
    public RecognitionSession session;
    public String query = "";
    public IntentModel channelIntent;
    public boolean stationsHeard;
    public final Runnable levelTask = new Runnable() {
        @Override
        public void run() {
            levelCallback.invoke((double) session.getAudioLevel());
            handler.postDelayed(this, LEVEL_PERIOD_MS);
        }
    };

    public TvSpeechRecognizer(Context context, Function1<Double, Unit> levelCallback, EventDispatcher dispatcher) {
        this.context = context;
        this.levelCallback = levelCallback;
        this.dispatcher = dispatcher;
    }

    @Override
    public void initialize(ParsedFlowParams params) {
        this.params = params;
        server = ConnectionFactory.getInstance().createConnection(context, Uri.parse(params.sessionUrl), params.appKey);
    }

    @Override
    public CloudServices getServer() {
        return server;
    }

    @Override
    public void startRecognition() {
        Recognizer.Options options = new Recognizer.Options();
        options.language = params.language;
        options.recognitionType = RecognitionType.DICTATION;
        options.speechLength = SpeechLength.Short;
        options.subscriberId = params.userId.isEmpty() ? null : params.userId;
        query = "";
        channelIntent = null;
        stationsHeard = false;
        try {
            session = new RecognitionSession(this, options, this, params.contextTag.isEmpty() ? null : params.contextTag, null, null);
        } catch (RecognitionException e) {
            onError(new ErrorEvent(ErrorKind.TryAgain, e.getMessage()));
            return;
        }
        session.start();
    }

    @Override
    public void stopRecognition() {
        if (session != null) {
            session.stopAudio();
        }
    }

    @Override
    public void onStartedRecording(Recognizer recognizer) {
        dispatcher.postState(MobileSpeechRecognizer.STATE_LISTENING);
        handler.post(levelTask);
    }

    @Override
    public void onFinishedRecording(Recognizer recognizer) {
        handler.removeCallbacks(levelTask);
        dispatcher.postState(MobileSpeechRecognizer.STATE_STOPPED);
    }

    @Override
    public void onRecognition(Recognizer recognizer, PlayerType recognition) {
        query = recognition.getText();
        if (session.contextTag == null) {
            if (query == null || query.isEmpty()) {
                onError(new ErrorEvent(ErrorKind.CouldNotHear));
            } else {
                onMediaSearch(query, query);
            }
        }
    }

    @Override
    public void onInterpretation(Recognizer recognizer, VastAd interpretation) {
        JSONObject payload = interpretation.getJson();
        handleIntent(payload == null ? null : new IntentModel(payload.optString("intent", null), payload.optString("mediaName", null)), query);
    }

    @Override
    public void onServiceResponse(Recognizer recognizer, JSONObject response) {
        JSONArray ids = response.optJSONArray("stations");
        List<String> stations = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            stations.add(ids.optString(i));
        }
        stationsHeard = true;
        handleStationModel(new VoiceStationModel(stations, query, response.optString("channelName", null)), query);
    }

    @Override
    public void onError(Recognizer recognizer, String suggestion, Exception error) {
        handler.removeCallbacks(levelTask);
        boolean notHeard = error instanceof RecognitionException && ((RecognitionException) error).errorCode == 2;
        onError(new ErrorEvent(notHeard ? ErrorKind.CouldNotHear : ErrorKind.TryAgain, error.getMessage()));
    }

    /** A channel-set intent whose transaction ended without the app server's stations found none. */
    @Override
    public void onFinished(Recognizer recognizer, String suggestion) {
        if (channelIntent != null && !stationsHeard) {
            handleStationModel(new VoiceStationModel(Collections.emptyList(), query, channelIntent.getMediaName()), query);
        }
    }

    @Override
    public void onStationsFound(List<String> stations, String channelName, String text) {
        dispatcher.postResult(new FlowEvent.StationFlowEvent(TYPE_CHANNEL_SET, text, stations, channelName, null));
    }

    @Override
    public void onMediaSearch(String mediaName, String text) {
        dispatcher.postResult(new FlowEvent.ResponseFlowEvent(MobileSpeechRecognizer.TYPE_MEDIA_SEARCH, text, mediaName, null));
    }

    @Override
    public void onError(ErrorEvent errorEvent) {
        dispatcher.postError(errorEvent);
    }

    @Override
    public void onChannelSet(IntentModel intentModel, String text) {
        channelIntent = intentModel;
    }
}
