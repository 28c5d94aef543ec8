package ads.breaks;

import m.o_2;
import m.u.c.l_2;
import m.u.d.j_2;
import player.track.filter.TrackKey;

/**
 * Keeps the last chosen audio and text tracks so they can be passed to their callbacks again
 * later.
 */
public final class TrackSelectionState {
    public final l_2<TrackKey, o_2> onSelectAudioTrack;
    public final l_2<TrackKey, o_2> onSelectTextTrack;
    public TrackKey selectedAudioTrack;
    public TrackKey selectedTextTrack;

    public TrackSelectionState(l_2<? super TrackKey, o_2> onSelectAudioTrack, l_2<? super TrackKey, o_2> onSelectTextTrack) {
        j_2.f(onSelectAudioTrack, "onSelectAudioTrack");
        j_2.f(onSelectTextTrack, "onSelectTextTrack");
        this.onSelectAudioTrack = (l_2<TrackKey, o_2>) onSelectAudioTrack;
        this.onSelectTextTrack = (l_2<TrackKey, o_2>) onSelectTextTrack;
    }

    /**
     * Audio is reported before text. A null selection is skipped, so clearing a track never
     * triggers its callback.
     */
    public final void notifySelections() {
        TrackKey trackKey = this.selectedAudioTrack;
        if (trackKey != null) {
            this.onSelectAudioTrack.b(trackKey);
        }
        TrackKey trackKey2 = this.selectedTextTrack;
        if (trackKey2 != null) {
            this.onSelectTextTrack.b(trackKey2);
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
