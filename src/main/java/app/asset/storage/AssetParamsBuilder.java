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
                b.b(params.getAssetId());
                b.m(params.j());
                b.a(params.a());
                b.e(params.h());
                // HLS params must be HLSAssetParams instances, or this cast throws
                // ClassCastException.
                b.f(((HLSAssetBuilder.HLSAssetParams)params).D);
                b.g(params.getUrl());
                b.i(params.m());
                // Only a c() value of 2 becomes true; every other value becomes false.
                b.h(params.c() == 2);
                // The given observers replace whatever the original params carried.
                b.c(observer);
                b.l(permissionObserver);
                b.k(params.w);
                // A null ancillary list becomes an empty one, so the builder is never handed null.
                ArrayList<AncillaryFile> ancillaryFiles = params.ancillaryFiles != null?  params.ancillaryFiles : new ArrayList<>();
                b.j(ancillaryFiles);
                params = b.d();
                break;
            case MPDASH:
                DashAssetBuilder b1 = new DashAssetBuilder();
                b1.n(params.l());
                b1.b(params.getAssetId());
                b1.m(params.j());
                b1.a(params.a());
                // The DASH builder takes h() through f and f() through e, the reverse of the HLS
                // branch; keep each pairing as written.
                b1.f(params.h());
                b1.e(params.f());
                b1.g(params.getUrl());
                b1.i(params.m());
                b1.h(params.c() == 2);
                b1.c(observer);
                b1.l(permissionObserver);
                b1.k(params.w);
                ArrayList<AncillaryFile> ancillaryFiles1 = params.ancillaryFiles != null?  params.ancillaryFiles : new ArrayList<>() ;
                b1.j(ancillaryFiles1);
                params = b1.d();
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
                b.b(params.getAssetId());
                b.m(newDestination);
                b.a(params.a());
                b.e(params.h());
                b.f(((HLSAssetBuilder.HLSAssetParams)params).D);
                b.g(params.getUrl());
                b.i(params.m());
                b.h(params.c() == 2);
                // The existing observers are carried over unchanged; only the destination differs.
                b.c(params.parserObserver);
                b.l(params.permissionObserver);
                b.k(params.w);
                ArrayList<AncillaryFile> ancillaryFiles = params.ancillaryFiles != null?  params.ancillaryFiles : new ArrayList<>();
                b.j(ancillaryFiles);
                params = b.d();
                break;
            case MPDASH:
                DashAssetBuilder b1 = new DashAssetBuilder();
                b1.n(true);
                b1.b(params.getAssetId());
                b1.m(newDestination);
                b1.a(params.a());
                b1.f(params.h());
                b1.e(params.f());
                b1.g(params.getUrl());
                b1.i(params.m());
                b1.h(params.c() == 2);
                b1.c(params.parserObserver);
                b1.l(params.permissionObserver);
                b1.k(params.w);
                ArrayList<AncillaryFile> ancillaryFiles1 = params.ancillaryFiles != null?  params.ancillaryFiles : new ArrayList<AncillaryFile>();
                b1.j(ancillaryFiles1);
                params = b1.d();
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
