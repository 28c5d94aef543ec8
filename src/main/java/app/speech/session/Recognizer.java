package app.speech.session;

import java.util.List;

import org.json.JSONObject;

/** One recognition transaction, its options and its listener. */
public interface Recognizer {
    void start();

    void cancel();

    /** Stops recording; the transaction goes on with the audio heard so far. */
    void stopAudio();

    interface Listener {
        void onStartedRecording(Recognizer recognizer);

        void onFinishedRecording(Recognizer recognizer);

        void onRecognition(Recognizer recognizer, PlayerType recognition);

        void onInterpretation(Recognizer recognizer, VastAd interpretation);

        void onServiceResponse(Recognizer recognizer, JSONObject response);

        void onError(Recognizer recognizer, String suggestion, Exception error);

        void onFinished(Recognizer recognizer, String suggestion);
    }

    /** The options of a transaction; prompts left null are not played. */
    class Options {
        public AssetIdHolder startAudio;
        public AssetIdHolder stopAudio;
        public AssetIdHolder cancelAudio;
        public AssetIdHolder fallbackAudio;
        public BackplaneRequest resultDelivery = BackplaneRequest.NONE;
        public List<Grammar> grammars;
        public RecognitionType recognitionType;
        public String subscriberId;
        public String language;
        public SpeechLength speechLength;

        public AssetIdHolder getStartAudio() {
            return startAudio;
        }

        public AssetIdHolder getStopAudio() {
            return stopAudio;
        }

        public AssetIdHolder getCancelAudio() {
            return cancelAudio;
        }

        public AssetIdHolder getFallbackAudio() {
            return fallbackAudio;
        }

        public BackplaneRequest getResultDelivery() {
            return resultDelivery;
        }

        public List<Grammar> getGrammars() {
            return grammars;
        }

        public RecognitionType getRecognitionType() {
            return recognitionType;
        }

        public String getSubscriberId() {
            return subscriberId;
        }

        public String getLanguage() {
            return language;
        }

        public SpeechLength getSpeechLength() {
            return speechLength;
        }
    }
}
