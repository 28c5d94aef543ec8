package speech.recognition.callback;

import speech.recognition.model.ErrorEvent;
import speech.recognition.model.IntentModel;

import java.util.List;

/// Callbacks fired by [VoiceStationHandler].
public interface VoiceStationListener {

    /// Called when one or more station IDs are identified.
    /// [stations] is a list of station IDs, [channelName] is the channel name of the model,
    /// and [text] is the text passed to the handler.
    void onStationsFound(List<String> stations, String channelName, String text);

    /// Called when the intent is a media search or recommendation with a media name.
    /// [mediaName] is the spoken title, [text] is the text passed to the handler.
    void onMediaSearch(String mediaName, String text);

    /// Called when recognition failed or the utterance was not recognised.
    void onError(ErrorEvent errorEvent);

    /// Called when the user's intent is a direct channel set command rather than a media search.
    /// [intentModel] contains the full parsed intent, [text] is the text passed to the handler.
    void onChannelSet(IntentModel intentModel, String text);
}
