/*
 * Single callback that receives a segmented file together with asset parameters.
 */
package app.download.api;

import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

public interface SegmentedFileCallback {
    void onSegmentedFileReady(IEngVSegmentedFile segmentedFile, AssetParams params);
}
