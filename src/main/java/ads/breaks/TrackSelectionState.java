/*
 * Holds the chosen audio and text track keys together with the two callbacks that apply them.
 * Setting a key only stores it. Nothing is applied until notifySelections replays the stored keys
 * through their callbacks.
 */
package ads.breaks;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import player.track.filter.TrackKey;

public final class TrackSelectionState {
    public final Function1<TrackKey, Unit> onSelectAudioTrack;
    public final Function1<TrackKey, Unit> onSelectTextTrack;
    /**
     * Null means no selection. It is written by the setters and read by notifySelections.
     */
    public TrackKey selectedAudioTrack;
    public TrackKey selectedTextTrack;

    public TrackSelectionState(Function1<? super TrackKey, Unit> onSelectAudioTrack, Function1<? super TrackKey, Unit> onSelectTextTrack) {
        Intrinsics.checkNotNullParameter(onSelectAudioTrack, "onSelectAudioTrack");
        Intrinsics.checkNotNullParameter(onSelectTextTrack, "onSelectTextTrack");
        this.onSelectAudioTrack = (Function1<TrackKey, Unit>) onSelectAudioTrack;
        this.onSelectTextTrack = (Function1<TrackKey, Unit>) onSelectTextTrack;
    }

    /**
     * Audio is applied before text. A null key skips its callback, so a cleared selection is never
     * passed on as null.
     */
    public final void notifySelections() {
        TrackKey trackKey = this.selectedAudioTrack;
        if (trackKey != null) {
            this.onSelectAudioTrack.invoke(trackKey);
        }
        TrackKey trackKey2 = this.selectedTextTrack;
        if (trackKey2 != null) {
            this.onSelectTextTrack.invoke(trackKey2);
        }
    }

    public final TrackKey getSelectedAudioTrack() {
        return this.selectedAudioTrack;
    }

    public final TrackKey getSelectedTextTrack() {
        return this.selectedTextTrack;
    }

    public final void setSelectedAudioTrack(TrackKey trackKey) {
        this.selectedAudioTrack = trackKey;
    }

    public final void setSelectedTextTrack(TrackKey trackKey) {
        this.selectedTextTrack = trackKey;
    }
}
