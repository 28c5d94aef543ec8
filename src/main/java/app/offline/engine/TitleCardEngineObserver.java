package app.offline.engine;

import app.offline.ProcessUtils;
import app.engine.state.DownloadState;
import com.briridor.virtuososdk.client.EngineObserver;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;

/**
 * Observer implementation for TitleCard asset status changes.
 *
 * Forwards asset expiry and deletion events from the engine to the given event stream.
 */
public final class TitleCardEngineObserver extends EngineObserver {

    /**
     * Receives (assetId, state, raw status). State is always DEFAULT, so consumers must work from
     * the status code.
     */
    public final kotlin.jvm.functions.Function3<String, DownloadState, Integer, kotlin.Unit> eventStream;

    /**
     * Creates a new TitleCardEngineObserver.
     *
     * @param eventStream Event handler receiving asset ID, state and raw status code
     */
    public TitleCardEngineObserver(
        kotlin.jvm.functions.Function3<? super String, ? super DownloadState, ? super Integer, kotlin.Unit> eventStream
    ) {
        super();
        this.eventStream = (kotlin.jvm.functions.Function3<String, DownloadState, Integer, kotlin.Unit>) eventStream;
    }

    /**
     * Called when an asset expires.
     * Forwards the asset's raw status code when the identifier is an IAsset.
     */
    @Override
    public void assetExpired(IIdentifier identifier) {
        // An identifier that is not an IAsset yields a null ID and a null status, and emitEvent
        // then drops the event.
        IAsset asset = identifier instanceof IAsset ? (IAsset) identifier : null;
        String message = "TitleCardEngineObserver. assetExpired: " + (asset != null ? asset.getAssetId() : null) + " " + ProcessUtils.getThreadInfo();

        emitEvent(
            (asset != null ? asset.getAssetId() : null),
            (asset != null ? Integer.valueOf(asset.getDownloadState()) : null)
        );
    }

    /**
     * Called by the engine after an asset is deleted.
     */
    @Override
    public void assetDeleted(String uuid, String assetId) {
        String message = "TitleCardEngineObserver. assetDeleted: " + assetId + " " + uuid + " " + ProcessUtils.getThreadInfo();

        // Deletion events always carry a null status.
        emitEvent(assetId, null);
    }

    /**
     * Emits an event to the event stream if an asset ID is present.
     */
    public final void emitEvent(String assetId, Integer status) {
        // A null ID drops the event; the status may still be null when one is sent.
        if (assetId != null) {
            eventStream.invoke(assetId, DownloadState.DEFAULT, status);
        }
    }
}
