/*
 * Extends the SDK queue with whole-queue control: start, stop, reset state and clear. It also adds
 * enqueueing, per-index asset state and identifier lookups. It reports counts of queued, active,
 * fast-play-not-ready and repeated-error entries. Updates from the downloader come in through
 * updateFromDownloader, markDownloadComplete and markDownloadError. requestPermission takes an
 * observer, so its answer arrives through that observer rather than as a return value.
 */
package app.download.api;

import android.net.Uri;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;

import java.util.List;

public interface AssetQueue extends IQueue {

    void startQueue();

    Uri getPlaylistUri();

    boolean markDownloadError(IEngVAsset asset);

    void stopQueue();

    void resetQueueState();

    int getQueuedCount();

    Uri getContentUri2();

    void clearQueue();

    IIdentifier getCurrentIdentifier();

    int getSize();

    int getAssetState(int index);

    int getFastPlayNotReadyCount();

    int getActiveCount();

    void enqueue2(IAsset asset);

    List<IIdentifier> getIdentifiers();

    boolean updateFromDownloader(IEngVAsset asset, boolean silent);

    int getRepeatedErrorCount();

    void requestPermission(IAsset asset, IQueuedAssetPermissionObserver observer, boolean notify);

    boolean markDownloadComplete(IEngVAsset asset);

}
