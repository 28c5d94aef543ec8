/*
 * Decides whether an asset may be used by running checks in a fixed order against one clock
 * snapshot: start window, end window, download expiry, play expiry, session security, and finally
 * whether the file exists and has the expected size. The first check that fails sets the returned
 * status; 1 means every check passed. checkAssetPermission loads the asset by uuid, returns early
 * for downloadable assets or missing ones, and otherwise derives the byte count and file path to
 * feed checkPermission. computeExpiry is a standalone static helper that combines expiry values.
 */
package app.download.cleanup;

import android.text.TextUtils;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.PlaybackTimer;

import java.io.File;

import sdk.core.engine.di.CommonServices;

public class PermissionChecker {

    public final BackplaneSettingsBuilder settings;
    public final ClientSettings storage;
    public final PlaybackTimer clock;

    public PermissionChecker() {
        // All three collaborators come from the DI module at construction and are not refreshed
        // afterwards.
        final CommonServices services = CommonUtil.getDiModule();
        this.settings = services.getBackplaneSettings();
        this.storage = services.getSettings();
        this.clock = services.getPlaybackTimer();
    }

    /**
     * Work out the earliest future expiry date from all
     * the expiry date types available for an asset.
     */
    public static long computeExpiry(long downloadDuration, long playDuration, long windowDuration, long date, long dateAdded) {
        // Each start value of Long.MAX_VALUE means a candidate that was not set. If neither
        // duration applies and windowDuration is 0 or less, the result is Long.MAX_VALUE.
        long expiryDate = Long.MAX_VALUE;
        long windowDate = Long.MAX_VALUE;
        long playExpiry = Long.MAX_VALUE;

        // A duration of 0 or less, a duration of Long.MAX_VALUE, or a date of 0 skips that
        // candidate.
        if (downloadDuration > 0
                && downloadDuration != Long.MAX_VALUE
                && date != 0) {
            // Download-based expiry
            expiryDate = date + downloadDuration;
        }
        if (playDuration > 0
                && playDuration != Long.MAX_VALUE
                && dateAdded != 0) {
            // Play-based expiry
            playExpiry = dateAdded + playDuration;
        }

        // Shortest duration prevails
        if (expiryDate < windowDate)
            windowDate=expiryDate;
        // Traced: date 1000 plus download 100 gives 1100; dateAdded 1020 plus play 50 gives 1070.
        // The smaller value, 1070, is kept. With windowDuration 0 the method returns 1070; with
        // windowDuration 500 it returns 500.
        if (playExpiry >= windowDate)
            playExpiry=windowDate;
        if ((windowDuration > 0) && (windowDuration < playExpiry)) {
            // Return Window-based expiry for end date
            return windowDuration;
        }
        return playExpiry;
    }

    public final boolean isStarted(long startWindow) {
        // Reaching startWindow exactly counts as started.
        return clock.getDuration() >= startWindow;
    }

    /**
     * Both bounds are inclusive. Inside checkPermission, isStarted has already rejected times
     * before startWindow.
     */
    public final boolean isWithinWindow(long startWindow, long endWindow) {
        // Check to see if the asset is outside of its time window
        final long nowTime = clock.getDuration();
        if (nowTime < startWindow) {
            return false;
        }
        return nowTime <= endWindow;
    }

    public final boolean isDownloadExpired(long date, long downloadDuration){
        // A duration of -1 or Long.MAX_VALUE, or a date of 0, is treated as no limit. Expiry
        // applies from the exact instant date + duration.
        return downloadDuration != -1L
                && downloadDuration != Long.MAX_VALUE
                && date != 0
                && clock.getDuration() >= date + downloadDuration;
    }

    public final boolean isPlayExpired(long dateAdded, long playDuration){
        return playDuration != -1L
                && playDuration != Long.MAX_VALUE
                && dateAdded != 0
                && clock.getDuration() >= dateAdded + playDuration;
    }

    public int checkPermission(long downloadDuration, long playDuration, long startWindow, long endWindow, long date, long dateAdded, double totalBytes, String fileName){
        // The snapshot is taken before any check reads getDuration, so every comparison below uses
        // the same clock value.
        clock.snapshot();

        // Denied statuses: 3 before the start window; 4 after the end window or after download or
        // play expiry; 2 for an insecure session; 7 for a missing file; 8 for a size mismatch.
        if (!isStarted(startWindow)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("PermissionManager: DENIED: before start window");
            return 3;
        } else if (!isWithinWindow(startWindow, endWindow)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("PermissionManager: DENIED:  expiry after end window");
            return 4;
        } else if (isDownloadExpired(date, downloadDuration)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("PermissionManager: DENIED:  expiry after download");
            return 4;
        } else if (isPlayExpired(dateAdded, playDuration)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("PermissionManager: DENIED:  expiry after play");
            return 4;
        } else if (!settings.isSecure()){
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                // getPort only changes the log text; both branches return 2.
                if (settings.getPort() == 2) {
                    CnCLogger.Log.info("PermissionManager: DENIED: Session invalid - expired");
                } else {
                    CnCLogger.Log.info("PermissionManager: DENIED: Session invalid");
                }
            }
            return 2;
        } else if (totalBytes > 0 && !TextUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            if(!file.exists()){
                return 7;
            }
            else {
                double fileSize = file.length();
                // A directory passes without a size comparison. A file must match totalBytes
                // within almostEqual's tolerance.
                if (!file.isDirectory() && !CommonUtil.DoubleUtil.almostEqual(fileSize, totalBytes)) {
                    return 8;
                }
            }
        }

        return 1;
    }


    public int checkAssetPermission(String assetUuid){
        IEngVAsset asset = (IEngVAsset) CommonUtil.getDiModule().getAssetManager().findAssetByUrl(assetUuid);
        if (asset != null) {
            // A downloadable asset with a nonzero retry count returns 5 before any time or file
            // check runs.
            if (CommonUtil.canDownloadAsset(asset, settings, storage) && asset.getRetryCount2() != 0) {
                return 5;
            } else {
                double totalBytes = resolveMaxSize(asset.getDownloadState(), asset.getCurrentSize(), asset.getExpectedSize());
                String fileName = getFilePath(asset);
                return checkPermission(asset.getDownloadedBytes(),
                        asset.getTotalBytes(),
                        asset.getDateAdded(),
                        asset.getSizeBytes(),
                        asset.getExpiryTime(),
                        asset.getStartTime(),
                        totalBytes,
                        fileName
                );
            }
        }
        // An unknown uuid gives 7, the same status as a missing file.
        return 7;
    }

    public double resolveMaxSize(int downloadState, double percentComplete, double expectedFileSize) {
        double totalBytes = -1;
        // Only download state 10 yields a size: currentSize if positive, otherwise expectedSize.
        // For example, state 10 with 0 and 5000 gives 5000. Every other state gives -1.
        if (downloadState == 10) {
            totalBytes = percentComplete > 0 ? percentComplete : expectedFileSize;
        }
        return totalBytes;
    }

    public String getFilePath(IAsset asset) {
        // An asset that is not an IFile gets an empty path, which disables the file check.
        String fileName = "";
        if (asset instanceof IFile) {
            fileName = ((IFile) asset).getFilePath();
        }
        return fileName;
    }
}
