package app.asset.storage;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;

/**
 * An asset params builder extension that handles
 * inserting observers into assets and setting them
 * to prefetch
 */

public class AssetParamsBuilder {

    /**
     * <p>
     * Returns a cloned AssetParams, with an observer and permission observer
     * </p>
     *
     * @param params    The asset params that should be cloned
     * @param observer the parser observer to add
     * @param permissionObserver the permission observer to add
     * @return a cloned asset params, with the new observers added
     */
    public static AssetParams withObservers(AssetParams params, ISegmentedAssetFromParserObserver observer,
                                            IQueue.IQueuedAssetPermissionObserver permissionObserver) {
        // Only HLS and MPDASH params are rebuilt. Any other type is logged and the same object is
        // returned without the new observers.
        switch (params.getType()) {
            case HLS:
                HlsAssetBuilder b = new HlsAssetBuilder();
                // Copies the original offline-only flag through the overridden setPrefetch.
                b.setPrefetch(params.isPrefetch());
                b.setAssetId(params.getAssetId());
                b.setCategory(params.getCategory());
                b.setCacheable(params.isCacheable());
                b.setPriority(params.getPriority());
                // HLS params must be HLSAssetParams instances, or this cast throws
                // ClassCastException.
                b.setOfflinePinned(((HLSAssetBuilder.HLSAssetParams)params).offlinePinned);
                b.setUrl(params.getUrl());
                b.setDeferred(params.isDeferred());
                // Only an encryption mode of 2 becomes true; every other value becomes false.
                b.setEncryptionMode(params.getEncryptionMode() == 2);
                // The given observers replace whatever the original params carried.
                b.setParserObserver(observer);
                b.setPermissionObserver(permissionObserver);
                b.setName(params.metadata);
                // A null ancillary list becomes an empty one, so the builder is never handed null.
                ArrayList<AncillaryFile> ancillaryFiles = params.ancillaryFiles != null?  params.ancillaryFiles : new ArrayList<>();
                b.setAncillaryFiles(ancillaryFiles);
                params = b.build();
                break;
            case MPDASH:
                DashAssetBuilder b1 = new DashAssetBuilder();
                b1.setPrefetch(params.isPrefetch());
                b1.setAssetId(params.getAssetId());
                b1.setCategory(params.getCategory());
                b1.setCacheable(params.isCacheable());
                b1.setPriority(params.getPriority());
                b1.setBitrate(params.getBitrate());
                b1.setUrl(params.getUrl());
                b1.setDeferred(params.isDeferred());
                b1.setEncryptionMode(params.getEncryptionMode() == 2);
                b1.setParserObserver(observer);
                b1.setPermissionObserver(permissionObserver);
                b1.setName(params.metadata);
                ArrayList<AncillaryFile> ancillaryFiles1 = params.ancillaryFiles != null?  params.ancillaryFiles : new ArrayList<>() ;
                b1.setAncillaryFiles(ancillaryFiles1);
                params = b1.build();
                break;
            default :
                CnCLogger.Log.warn("Could not add observers to asset params of type: " + params.getType());
                break;
        }
        return params;
    }

    /**
     * <p> Returns a clone of AssetParams, with the destination changed </p>
     * @param params          the asset params to clone and modify
     * @param newDestination  the new destination path
     * @return  a clone of asset params with the new destination
     */
    public static AssetParams withDestinationPath(AssetParams params, String newDestination)
    {
        switch (params.getType()) {
            case HLS:
                HlsAssetBuilder b = new HlsAssetBuilder();
                // Offline-only is forced to true here, unlike withObservers, which copies the
                // original flag.
                b.setPrefetch(true);
                b.setAssetId(params.getAssetId());
                b.setCategory(newDestination);
                b.setCacheable(params.isCacheable());
                b.setPriority(params.getPriority());
                b.setOfflinePinned(((HLSAssetBuilder.HLSAssetParams)params).offlinePinned);
                b.setUrl(params.getUrl());
                b.setDeferred(params.isDeferred());
                b.setEncryptionMode(params.getEncryptionMode() == 2);
                // The existing observers are carried over unchanged; only the destination differs.
                b.setParserObserver(params.parserObserver);
                b.setPermissionObserver(params.permissionObserver);
                b.setName(params.metadata);
                ArrayList<AncillaryFile> ancillaryFiles = params.ancillaryFiles != null?  params.ancillaryFiles : new ArrayList<>();
                b.setAncillaryFiles(ancillaryFiles);
                params = b.build();
                break;
            case MPDASH:
                DashAssetBuilder b1 = new DashAssetBuilder();
                b1.setPrefetch(true);
                b1.setAssetId(params.getAssetId());
                b1.setCategory(newDestination);
                b1.setCacheable(params.isCacheable());
                b1.setPriority(params.getPriority());
                b1.setBitrate(params.getBitrate());
                b1.setUrl(params.getUrl());
                b1.setDeferred(params.isDeferred());
                b1.setEncryptionMode(params.getEncryptionMode() == 2);
                b1.setParserObserver(params.parserObserver);
                b1.setPermissionObserver(params.permissionObserver);
                b1.setName(params.metadata);
                ArrayList<AncillaryFile> ancillaryFiles1 = params.ancillaryFiles != null?  params.ancillaryFiles : new ArrayList<AncillaryFile>();
                b1.setAncillaryFiles(ancillaryFiles1);
                params = b1.build();
                break;
            default :
                // Unsupported types come back unchanged, keeping their old destination.
                CnCLogger.Log.warn("Could not add observers to asset params of type: " + params.getType());
                break;
        }
        return params;
    }

    /**
     * overrides prefetch for HLS to force offline only
     */
    public static class HlsAssetBuilder extends HLSAssetBuilder
    {
        /**
         * sets whether this asset is as offline only
         *
         * @param offlineOnly set to true if asset is offline only. false otherwise.
         * @return {@link HLSAssetBuilder} for chaining
         */
        @Override
        public HLSAssetBuilder setPrefetch(boolean offlineOnly) {
            // Sets only the prefetch field and returns this. None of the base class's own body runs.
            this.prefetch = offlineOnly;
            return this;
        }
    }

    /**
     * overrides prefetch for Dash to force offline only
     */
    public static class DashAssetBuilder extends MPDAssetBuilder
    {
        /**
         * sets whether this asset is as offline only
         *
         * @param offlineOnly set to true if asset is offline only. false otherwise.
         * @return {@link MPDAssetBuilder} for chaining
         */
        @Override
        public MPDAssetBuilder setPrefetch(boolean offlineOnly) {
            this.prefetch = offlineOnly;
            return this;
        }

    }
}
