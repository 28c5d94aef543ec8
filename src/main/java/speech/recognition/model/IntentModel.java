package speech.recognition.model;

/** The intent the speech service understood, with the programme it names, if any. */
public final class IntentModel {

    public final String intentName;
    public final String mediaName;

    public IntentModel(String intentName, String mediaName) {
        this.intentName = intentName;
        this.mediaName = mediaName;
    }

    public final String getIntentName() {
        return intentName;
    }

    public final String getMediaName() {
        return mediaName;
    }
}
