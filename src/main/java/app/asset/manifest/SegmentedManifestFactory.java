package app.asset.manifest;

import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

/**
 * Builds the AssetState for a segmented file from the file and its asset params.
 */
public interface SegmentedManifestFactory
{

    /**
     * Create an AssetState for the given file and params.
     * @param file the segmented file to create the asset for
     * @param params the params to create the asset with
     * @return the asset
     */
    AssetState createManifest(IEngVSegmentedFile file, AssetParams params);
}
