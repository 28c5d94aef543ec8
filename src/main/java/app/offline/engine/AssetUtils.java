/*
 * Static helpers for download-engine assets: they map engine error types to reported codes, read
 * the backplane device count, resolve cursor column indexes, pick an ancillary file path, and
 * expose fixed column-name projections.
 */
package app.offline.engine;

import android.content.Context;
import android.database.Cursor;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IBackplane;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class AssetUtils {
    public static final int mapErrorType(Integer errorType) {
        // Maps 3 to 10101, 7 to 10103, 5 to 10102 and 6 to 10105; null and any other value give
        // 10110.
        return errorType != null && errorType == 3 ? 10101 : errorType != null && errorType == 7 ? 10103 : errorType != null && errorType == 5 ? 10102 : errorType != null && errorType == 6 ? 10105 : 10110;
    }

    public static final boolean isVirtuosoAuthenticated(Virtuoso virtuoso) {
        IBackplane backplane = virtuoso.getBackplane();
        // True only for exactly one device; zero or several devices give false.
        return backplane.getDeviceCount() == 1;
    }

    public static final AssetInfoIndexHolder createAssetInfoIndexHolder(Cursor setter) {
        // Indexes are found by name, so column order is irrelevant, but a cursor lacking any of
        // these twelve columns makes getColumnIndexOrThrow throw; FULL_PROJECTION supplies all of
        // them.
        return new AssetInfoIndexHolder(setter.getColumnIndexOrThrow("assetId"), setter.getColumnIndexOrThrow("description"), setter.getColumnIndexOrThrow("errorType"), setter.getColumnIndexOrThrow("currentSize"), setter.getColumnIndexOrThrow("creationTime"), setter.getColumnIndexOrThrow("activePercentOfDownloads"), setter.getColumnIndexOrThrow("errorCount"), setter.getColumnIndexOrThrow("completeTime"), setter.getColumnIndexOrThrow("ead"), setter.getColumnIndexOrThrow("eap"), setter.getColumnIndexOrThrow("endWindow"), setter.getColumnIndexOrThrow("firstPlayTime"));
    }

    public static final String getAncillaryFilePath(ISegmentedAsset asset, Context context, String tag) {
        String path;
        // Any failure while reading the ancillary files yields null.
        try {
            List<AncillaryFile> files = asset.getAncillaryFiles(context, tag);
            // A null list is read as empty, and only the first file is used.
            AncillaryFile it = kotlin.collections.CollectionsKt.firstOrNull(files != null ? files : CollectionsKt.<AncillaryFile>emptyList());
            // Prefers localPath when it is set and falls back to the source URL as text. The result is
            // null when no file is picked.
            path = it != null ? (it.localPath != null ? it.localPath : it.url.toString()) : null;
        } catch (Throwable e) {
            path = null;
        }
        return path;
    }

    /**
     * Each getter returns the shared array itself, so editing an element changes it for every
     * caller.
     */
    public static final String[] ID_PROJECTION = new String[] {"_id", "assetId"};

    public static final String[] getIdProjection() {
        return ID_PROJECTION;
    }

    public static final String[] DESCRIPTION_PROJECTION = new String[] {"_id", "assetId", "description"};

    public static final String[] getDescriptionProjection() {
        return DESCRIPTION_PROJECTION;
    }

    /**
     * Superset of the columns createAssetInfoIndexHolder needs, plus _id.
     */
    public static final String[] FULL_PROJECTION = new String[] {"_id", "assetId", "description", "currentSize", "creationTime", "errorType", "activePercentOfDownloads", "errorCount", "completeTime", "ead", "eap", "endWindow", "firstPlayTime"};

    public static final String[] getFullProjection() {
        return FULL_PROJECTION;
    }
}
