/*
 * Extends the SDK asset manager with creation of segmented files from a reference or storage key,
 * a name and save options. It updates assets from the parser, the downloader or a caller, with
 * optional upsert. It also covers deletion, queue access and configuration, listing pending and
 * completed ids, and totals for progress and storage used.
 */
package app.download.api;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;

import java.util.List;

public interface SegmentedAssetManager extends IAssetManager {

    boolean updateFromParser(IEngVAsset asset);

    /**
     * Each create method declares AssetCreationFailedException, so a caller must catch or
     * propagate a failed creation.
     */
    VirtuosoSegmentedFile createSimpleSegmentedFile(String reference, String name, String savePath, boolean s3, boolean encrypted) throws AssetCreationFailedException;

    VirtuosoSegmentedFile createSegmentedFile(String reference, String name, String savePath, boolean s3, boolean encrypted, int s, int e, int idx) throws AssetCreationFailedException;

    VirtuosoSegmentedFile createSegmentedFileWithOptions(String storageKey, String eventKey, String userKey, boolean encrypted, boolean ver, boolean roll, int priority, int listOffset) throws AssetCreationFailedException;

    boolean updateAsset(IEngVAsset asset, boolean upsert);

    void configureQueue(boolean enable, boolean removeFailed);

    void deleteAsset(IAsset asset);

    List<String> listPendingIds(boolean detailed);

    AssetQueue getQueue2();

    double getProgress();

    long getStorageUsed();

    List<String> listCompletedIds(boolean detailed);

    AssetNotifier getNotifier();
}
