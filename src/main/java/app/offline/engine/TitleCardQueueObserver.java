/*
 * Turns download-engine callbacks into events for one supplied callback. The start, progress,
 * completion and download-error overrides each cast the identifier to IAsset and pass it to
 * notifyAssetEvent, which asks a lazily built AssetStatusResolver for the state and sends it with
 * the asset id and the engine's integer download state. queueChanged and the parse-error callback
 * send nothing.
 */
package app.offline.engine;

import app.engine.state.DownloadState;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.QueueObserver;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

/**
 * Forwards engine queue callbacks to eventStream as (assetId, resolved state, getDownloadState()). Identifiers
 * that are not an IAsset produce no event.
 */
public final class TitleCardQueueObserver extends QueueObserver {
    /**
     * Holds the AssetStatusResolver, built by Factory on the first getStateHolder call and reused
     * for every later event; Kotlin's default lazy synchronizes that first build.
     */
    public final Lazy stateHolder;
    public final Function3<String, DownloadState, Integer, Unit> eventStream;

    @SuppressWarnings("unchecked")
    public TitleCardQueueObserver(Function3<? super String, ? super DownloadState, ? super Integer, Unit> eventStream) {
        // The unchecked cast only drops the wildcard bounds; the same function object is stored.
        this.eventStream = (Function3<String, DownloadState, Integer, Unit>) eventStream;
        this.stateHolder = LazyKt.lazy(Factory.INSTANCE);
    }

    @Override public void queueChanged() { }

    @Override public void engineEncounteredErrorParsingAsset(String it) {
        String message = "TitleCardQueueObserver. engineEncounteredErrorParsingAsset: " + it;
    }

    @Override public void engineCompletedDownloadingAsset(IIdentifier id) {
        IAsset it = id instanceof IAsset ? (IAsset)id : null;
        new StringBuilder().append("TitleCardQueueObserver. engineCompletedDownloadingAsset: ").append(it != null ? it.getAssetId() : null).toString();
        notifyAssetEvent(it);
    }

    @Override public void enginePerformedProgressUpdateDuringDownload(IIdentifier id) {
        IAsset it = id instanceof IAsset ? (IAsset)id : null;
        new StringBuilder().append("TitleCardQueueObserver. enginePerfProgressUpdateDurDownload: ").append(it != null ? it.getAssetId() : null).append('}').toString();
        notifyAssetEvent(it);
    }

    @Override public void engineStartedDownloadingAsset(IIdentifier id) {
        IAsset it = id instanceof IAsset ? (IAsset)id : null;
        new StringBuilder().append("TitleCardQueueObserver. engineStartedDownloadingAsset: ").append(it != null ? it.getAssetId() : null).toString();
        notifyAssetEvent(it);
    }

    @Override public void engineEncounteredErrorDownloadingAsset(IIdentifier id) {
        IAsset it = id instanceof IAsset ? (IAsset)id : null;
        new StringBuilder().append("TitleCardQueueObserver. engineEncountErrorDownloadingAsset: ").append(it != null ? it.getAssetId() : null).append(' ').append(it != null ? Integer.valueOf(it.getDownloadState()) : null).toString();
        notifyAssetEvent(it);
    }

    public final AssetStatusResolver getStateHolder() {
        return (AssetStatusResolver)stateHolder.getValue();
    }

    public final void notifyAssetEvent(IAsset it) {
        if (it == null)
            return;
        Function3<String, DownloadState, Integer, Unit> eventStream = this.eventStream;
        String assetId = it.getAssetId();
        // Each call emits exactly one event, with resolveStatus deciding the DownloadState from
        // the asset.
        eventStream.invoke(assetId, getStateHolder().resolveStatus(it), it.getDownloadState());
    }

    /**
     * Stateless initializer shared as INSTANCE; each invoke makes a new AssetStatusResolver, and
     * the Lazy calls it at most once per observer.
     */
    private static final class Factory extends Lambda<AssetStatusResolver> implements Function0<AssetStatusResolver> {
        public static final Factory INSTANCE = new Factory();

        private Factory() {
            super(0);
        }

        @Override public AssetStatusResolver invoke() {
            return new AssetStatusResolver();
        }
    }
}
