package app.player.debug;

import ads.breaks.TrackManager;
import ads.breaks.TrackSelectionState;

/**
 * Applies the chosen audio and text tracks again once the manifest's tracks are known; a refresh
 * asked for before then stays pending until the next one.
 */
public final class TrackStateController {
    public final TrackManager trackManager;
    public final TrackSelectionState selectionState;
    public boolean refreshing;

    public TrackStateController(TrackManager trackManager, TrackSelectionState selectionState) {
        this.trackManager = trackManager;
        this.selectionState = selectionState;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void refreshTracks() {
        refreshing = !trackManager.hasTracks();
        if (!refreshing) {
            selectionState.notifySelections();
        }
    }
}
