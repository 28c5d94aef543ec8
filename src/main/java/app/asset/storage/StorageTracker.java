/*
 * Computes how much storage downloads may still use, from file-system figures, this app's usage
 * and the configured limits. refreshStorageInfo resolves the destination path and converts the
 * headroom and limit settings from megabytes to bytes, then calls updateStorageInfo.
 * updateStorageInfo stats that path, reads app usage from the engine and fills in the six public
 * double fields. getUsableAvailable reads availableBytes, so it reflects only the most recent
 * update. An unmounted external storage state, an empty path or a failed stat sets every figure
 * back to zero through resetStorageInfo.
 */
package app.asset.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentedAssetManager;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * stores and calculates storage space used and available based on the storage set aside
 * for this application, using the maximum storage and headroom settings
 * to determine quota available
 */
public class StorageTracker{

    /**
     * total internal storage
     */
    public double totalStorage;

    /**
     * free internal storage
     */
    public double freeStorage;

    /**
     * storage used by this app's downloads
     */
    public double appStorage;

    /**
     * quota left: maximum storage less storage used by this app
     */
    public double quotaAvailable;

    /**
     * available bytes less headroom
     */
    public double availableLessHeadroom;

    /**
     * available bytes
     * minimum of quota available and free storage less headroom
     */
    public double availableBytes;

    /**
     * Used only by refreshStorageInfo, together with context and settings, to find the destination
     * path.
     */
    public ConfigRegistry pathResolver;
    /**
     * Its getProgress value is taken as the bytes this app's downloads use.
     */
    public SegmentedAssetManager engine;
    public Context context;
    public ClientSettings settings;

    /**
     * All figures start at zero, so reads made before the first update see 0 rather than stale
     * values.
     */
    public StorageTracker(String baseDirectory, Context context, ConfigRegistry pathResolver, ClientSettings settings, SegmentedAssetManager engine) {
        resetStorageInfo();
        this.context = context;
        this.settings = settings;
        this.pathResolver = pathResolver;
        this.engine = engine;
    }

    /**
     * updates the information for storage available and used
     * by this app's downloads on the file system
     */
    public final void updateStorageInfo(String baseDestinationPath, double headroom, double contentLimit) {

        // Both checks must pass; otherwise the else branch zeroes every figure, so callers never
        // see values left over from an earlier path.
        if(isExternalStorageMounted() && !TextUtils.isEmpty(baseDestinationPath)) {

            // Logs the values from the previous update, before they are recomputed.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG )) {
                CnCLogger.Log.debug("+updateStorageInfo \"storage_info\":{\"free_storage\" : "
                        + String.format("%1$,.2f", freeStorage) + ", \"total_storage\" : "
                        + String.format("%1$,.2f", totalStorage) + ", \"app_storage\" : "
                        + String.format("%1$,.2f", appStorage) + ", \"available\" : "
                        + String.format("%1$,.2f", availableBytes) + ", \"availableLessHeadroom\" : "
                        + String.format("%1$,.2f", availableLessHeadroom) + ", \"available_storage\" : "
                        + String.format("%1$,.2f", quotaAvailable) + "}");
            }
            StatFs stat = null;
            try {
                // The StatFs constructor can throw for a bad path; the catch resets every figure
                // and returns, so no partial update is kept.
                stat = new StatFs(baseDestinationPath);
            } catch (Exception e) {
                CnCLogger.Log.warn("could not run stat", e);
                resetStorageInfo();
                return;
            }
            // The long cast makes the multiplication run in 64 bits: 2,000,000 blocks of 4096
            // bytes gives 8,192,000,000, which would overflow an int.
            double bytesAvailable = stat.getAvailableBlocks() * (long) stat.getBlockSize();


            // Both operands are cast to long for the same reason before the result is stored as a
            // double.
            double total = (long) stat.getBlockCount() * (long) stat.getBlockSize();
            freeStorage = bytesAvailable;
            totalStorage = total;
            appStorage = getAppStorage();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG )) {
                CnCLogger.Log.debug("from stat \"storage_info\":{\"free_storage\" : "
                       + String.format("%1$,.2f", freeStorage) + ", \"total_storage\" : "
                       + String.format("%1$,.2f", totalStorage) + ", \"app_storage\" : "
                       + String.format("%1$,.2f", appStorage)
                       + "}");
               CnCLogger.Log.debug("max storage from registry [" + contentLimit + " ]");
               CnCLogger.Log.debug("After parse - max storage [ " + String.format("%1$,.2f", contentLimit)  + " ] headroom [ " + String.format("%1$,.2f", headroom) + " ]");
           }
            //negative max storage means no limit, negative headroom means none
            if(contentLimit < 0) {
                // A negative limit means no limit, so the whole volume is allowed: a limit of -1
                // on a 64 GB volume becomes 64 GB.
                contentLimit = totalStorage;
            }
            else {
                // A limit larger than the volume is capped at the volume's total size.
                contentLimit = Math.min(totalStorage, contentLimit);
            }
            if(headroom < 0) {
                // Negative headroom counts as none.
                headroom = 0;
            }
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG )) {
                CnCLogger.Log.debug("After checks for disabled -max storage [ " + String.format("%1$,.2f", contentLimit) + " ] headroom [ " + String.format("%1$,.2f", headroom) + " ]");
            }
            // Clamped at zero: a 10 GB limit with 12 GB already used gives a quota of 0, not -2
            // GB.
            quotaAvailable = Math.max(0, contentLimit - appStorage);
            // For example, 5 GB free with 1 GB headroom leaves 4 GB.
            availableLessHeadroom = Math.max(0, freeStorage - headroom);
            // When nothing is left above the headroom, the result is 0 whatever the quota is.
            // Otherwise the smaller of the two wins: 4 GB above the headroom against a 3 GB quota
            // gives 3 GB.
            availableBytes = availableLessHeadroom;
            if(availableLessHeadroom > 0) {
                availableBytes = Math.min(availableLessHeadroom, quotaAvailable);
            }

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG )) {
                CnCLogger.Log.debug("-updateStorageInfo \"storage_info\":{\"free_storage\" : "
                        + String.format("%1$,.2f", freeStorage) + ", \"total_storage\" : "
                        + String.format("%1$,.2f", totalStorage) + ", \"app_storage\" : "
                        + String.format("%1$,.2f", appStorage) + ", \"available\" : "
                        + String.format("%1$,.2f", availableBytes) + ", \"availableLessHeadroom\" : "
                        + String.format("%1$,.2f", availableLessHeadroom) + ", \"available_storage\" : "
                        + String.format("%1$,.2f", quotaAvailable) + "}");
            }
        } else
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG )) {
                CnCLogger.Log.debug("no path resetting storage");
            }
            resetStorageInfo();
        }
    }

    /**
     * Zeroes only the computed figures; the context, settings, resolver and engine references are
     * kept.
     */
    public void resetStorageInfo() {
        freeStorage = 0;
        appStorage = 0;
        totalStorage = 0;
        availableBytes = 0;
        quotaAvailable = 0;
        availableLessHeadroom = 0;
    }

    /**
     * return the total storage used by this app's downloads
     */
    public double getAppStorage() {
        // The engine's progress value is returned as this app's storage in bytes.
        return engine.getProgress();
    }

    public final boolean isExternalStorageMounted() {
        String diskStatus = Environment.getExternalStorageState();
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG )) {
            CnCLogger.Log.debug("diskStatus is " + diskStatus);
        }
        // Only the exact mounted state counts, so states such as read-only mounted return false.
        return diskStatus.equals(Environment.MEDIA_MOUNTED);
    }

    public double getUsableAvailable() {
        // Anything under 1 MiB (1,048,576 bytes) counts as nothing usable: 500,000 available bytes
        // returns 0.
        if(Double.compare(availableBytes , 1024 * 1024) < 0) {
            return 0;
        }
        return availableBytes;
    }

    public void refreshStorageInfo(){
        // The path comes from the resolver for this context and these settings, so it changes
        // whenever the settings point elsewhere.
        String deviceDestinationPath = pathResolver.getConfigPath(context, settings);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG )) {
            CnCLogger.Log.debug("Retrieved Base Destination Path : " + deviceDestinationPath);
        }
        // The minimum free space setting becomes the headroom and the maximum storage setting
        // becomes the content limit. Both are converted from megabytes to bytes first.
        updateStorageInfo(deviceDestinationPath,
                CommonUtil.mbToBytes(settings.getMinFreeSpace()),
                CommonUtil.mbToBytes(settings.getMaxStorage()));
    }
}
