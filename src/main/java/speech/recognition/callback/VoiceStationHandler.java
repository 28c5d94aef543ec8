package speech.recognition.callback;

import speech.recognition.model.ErrorEvent;
import speech.recognition.model.ErrorKind;
import speech.recognition.model.IntentModel;
import speech.recognition.model.VoiceStationModel;

import java.util.List;

/// Abstract base class that maps the outcomes of a voice utterance to the
/// [VoiceStationListener] callbacks:
///  - a [VoiceStationModel] with station IDs fires [onStationsFound]
///  - an [IntentModel] fires [onMediaSearch] or [onChannelSet]
///  - an [ErrorEvent] is fired when recognition fails or is unrecognised
///
/// Subclasses must implement all four listener methods.
/// Call [handleStationModel] and/or [handleIntent] from your recognition callbacks.
public abstract class VoiceStationHandler implements VoiceStationListener {

    /// Evaluates a [VoiceStationModel].
    /// If station IDs are present, fires [onStationsFound]; otherwise fires an appropriate error.
    /// [text] is passed on to [onStationsFound].
    public final void handleStationModel(VoiceStationModel voiceStationModel, String text) {
        // voiceStationModel must not be null, because it is read without a check.
        List<String> stations = voiceStationModel.getStations();
        CharSequence textFromAudio = voiceStationModel.getText();
        String channelName = voiceStationModel.getChannelName();

        // An empty station list is handled like null. If no text was heard, the error is
        // CouldNotHear. If text was heard but no station matched, the error is ChannelNotFound.
        if (stations == null || stations.isEmpty()) {
            onError(
                textFromAudio == null || textFromAudio.length() == 0
                    ? new ErrorEvent(ErrorKind.CouldNotHear)
                    : new ErrorEvent(ErrorKind.ChannelNotFound)
            );
        } else {
            // Station IDs were found
            onStationsFound(stations, channelName, text);
        }
    }

    /// Evaluates an [IntentModel].
    /// Dispatches to the appropriate callback based on the intent name:
    /// media-search, media-recommend and media-na intents fire [onMediaSearch],
    /// channel-set intents fire [onChannelSet],
    /// no-match / no-intent fire [ErrorEvent] with [LiteralNotRecognized],
    /// and anything else, including a missing intent, fires [CouldNotHear].
    /// [text] is passed on to the callbacks.
    public final void handleIntent(IntentModel intentModel, String text) {
        // A null intentModel gives a null name. A null name matches none of the literals and ends
        // in CouldNotHear, so the branches that use intentModel only run when it is non-null.
        String intentName = intentModel != null ? intentModel.getIntentName() : null;

        // The names are compared exactly and are case-sensitive. Putting the literal first keeps a
        // null name from throwing.
        if ("nuance_tv_media_search".equals(intentName)
                || "nuance_tv_media_recommend".equals(intentName)
                || "nuance_tv_media_na".equals(intentName)) {
            // Utterance refers to a specific programme — trigger a media search
            if (intentModel.getMediaName() != null) {
                // The media name is read twice. It is assumed not to change between the null check
                // and the call.
                onMediaSearch(intentModel.getMediaName(), text);
            } else {
                // A media intent without a media name asks the user to retry instead of searching
                // for nothing.
                onError(new ErrorEvent(ErrorKind.TryAgain));
            }
        } else if ("nuance_tv_channel_set".equals(intentName)) {
            // Utterance refers to switching to a channel
            onChannelSet(intentModel, text);
        } else if ("NO_MATCH".equals(intentName) || "NO_INTENT".equals(intentName)) {
            // Utterance did not match a known intent
            onError(new ErrorEvent(ErrorKind.LiteralNotRecognized));
        } else {
            // Unknown or missing intent name
            onError(new ErrorEvent(ErrorKind.CouldNotHear));
        }
    }
}
