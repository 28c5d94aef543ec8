package speech.recognition.model;

import java.util.List;

/** The stations a spoken channel name resolved to, with the heard text and the channel name. */
public final class VoiceStationModel {

    public final List<String> stations;
    public final CharSequence text;
    public final String channelName;

    public VoiceStationModel(List<String> stations, CharSequence text, String channelName) {
        this.stations = stations;
        this.text = text;
        this.channelName = channelName;
    }

    public final List<String> getStations() {
        return stations;
    }

    public final CharSequence getText() {
        return text;
    }

    public final String getChannelName() {
        return channelName;
    }
}
