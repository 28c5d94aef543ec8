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
                // Copies the original offline-only flag through the overridden n.
                b.n(params.l());
                b.setAssetId(params.getAssetId());
                b.m(params.j());
                b.setCacheable(params.isCacheable());
                b.e(params.h());
                // HLS params must be HLSAssetParams instances, or this cast throws
                // ClassCastException.
                b.f(((HLSAssetBuilder.HLSAssetParams)params).D);
                b.setUrl(params.getUrl());
                b.i(params.m());
                // Only a c() value of 2 becomes true; every other value becomes false.
                b.setEncryptionMode(params.getEncryptionMode() == 2);
                // The given observers replace whatever the original params carried.
                b.setParserObserver(observer);
                b.setPermissionObserver(permissionObserver);
                b.k(params.metadata);
                // A null ancillary list becomes an empty one, so the builder is never handed null.
                ArrayList<AncillaryFile> ancillaryFiles = params.ancillaryFiles != null?  params.ancillaryFiles : new ArrayList<>();
                b.setAncillaryFiles(ancillaryFiles);
                params = b.build();
                break;
            case MPDASH:
                DashAssetBuilder b1 = new DashAssetBuilder();
                b1.n(params.l());
                b1.setAssetId(params.getAssetId());
                b1.m(params.j());
                b1.setCacheable(params.isCacheable());
                // The DASH builder takes h() through f and f() through e, the reverse of the HLS
                // branch; keep each pairing as written.
                b1.f(params.h());
                b1.e(params.f());
                b1.setUrl(params.getUrl());
                b1.i(params.m());
                b1.setEncryptionMode(params.getEncryptionMode() == 2);
                b1.setParserObserver(observer);
                b1.setPermissionObserver(permissionObserver);
                b1.k(params.metadata);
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
                b.n(true);
                b.setAssetId(params.getAssetId());
                b.m(newDestination);
                b.setCacheable(params.isCacheable());
                b.e(params.h());
                b.f(((HLSAssetBuilder.HLSAssetParams)params).D);
                b.setUrl(params.getUrl());
                b.i(params.m());
                b.setEncryptionMode(params.getEncryptionMode() == 2);
                // The existing observers are carried over unchanged; only the destination differs.
                b.setParserObserver(params.parserObserver);
                b.setPermissionObserver(params.permissionObserver);
                b.k(params.metadata);
                ArrayList<AncillaryFile> ancillaryFiles = params.ancillaryFiles != null?  params.ancillaryFiles : new ArrayList<>();
                b.setAncillaryFiles(ancillaryFiles);
                params = b.build();
                break;
            case MPDASH:
                DashAssetBuilder b1 = new DashAssetBuilder();
                b1.n(true);
                b1.setAssetId(params.getAssetId());
                b1.m(newDestination);
                b1.setCacheable(params.isCacheable());
                b1.f(params.h());
                b1.e(params.f());
                b1.setUrl(params.getUrl());
                b1.i(params.m());
                b1.setEncryptionMode(params.getEncryptionMode() == 2);
                b1.setParserObserver(params.parserObserver);
                b1.setPermissionObserver(params.permissionObserver);
                b1.k(params.metadata);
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
        public HLSAssetBuilder n(boolean offlineOnly) {
            // Sets only field h and returns this. None of the base class's own n body runs.
            this.h = offlineOnly;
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
        public MPDAssetBuilder n(boolean offlineOnly) {
            this.h = offlineOnly;
            return this;
        }

    }
}
