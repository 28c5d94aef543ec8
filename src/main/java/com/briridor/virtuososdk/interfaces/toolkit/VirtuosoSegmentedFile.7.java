package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.asset.manifest.MediaRendition;
import app.asset.manifest.PlaylistInfo;
import app.asset.manifest.VariantStream;
import app.backplane.store.AssetContract;
import app.backplane.store.FragmentColumns;
import app.backplane.store.ManifestContract;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentRecord;
import download.engine.DownloadSpec;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import media.stream.smooth.manifest.model.QualityLevel;

/**
 * A segmented asset in the internal model.
 */

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {
    /**
     * This is read once, when the class loads, from the default DownloadSpec.
     */
    public static final int batchCapacity = DownloadSpec.getDefault().getQueueLimit();

    public String resolution = null;
    public SegmentedFileState state2;
    public PlaybackTimer clock;
    public String contentType2;
    public String assetKey;
    public long targetDuration = 0L;

    public int width = -1;
    public int height = -1;

    public boolean drmProtected;
    public boolean unsupportedDrm;
    public String drmSchemeId;
    public boolean hasAllLicenses;

    public String baseUrl;
    public List<SegmentRecord> segments = null;
    public SegmentSizeStats segmentSizeStats = new SegmentSizeStats();
    public CommonUtil.AtomicDouble currentValue = new CommonUtil.AtomicDouble(0.0);

    public static class FragDescriptor {
        public String url;
        public long duration;
        public boolean encrypted;
        public String encMethod;
        public String encData;
        public boolean raw = false;
        public String rawTag;
        public String rawData;
        public int fileType;
        public String fileSubtype;
        public String rawAttribs;
        public int rawParent;
        public int rawId;
        public boolean license = false;
        public int fastplay = 0;
        public int fpBitRate = 0;
        public long expectedSize = -1L;
        public int segmentIndex = 0;

        private FragDescriptor() {}
    }

    /**
     * This wrapper is handed to the URL callback. getByteRange returns the descriptor URL,
     * isInitSegment returns its encrypted flag and getCodecs returns the asset uuid. Every other
     * getter returns a fixed value.
     */
    public static class FDWrapper implements ISegment {
        public FragDescriptor descriptor;
        public String assetUuid;

        @Override
        public double getPresentationTime() {
            return 0.0;
        }

        @Override
        public String getUri() {
            return null;
        }

        @Override
        public int getSequence() {
            return 0;
        }

        @Override
        public double getStartTime() {
            return 0.0;
        }

        @Override
        public boolean isEncrypted() {
            return false;
        }

        @Override
        public Bundle getExtras() {
            return null;
        }

        @Override
        public String getByteRange() {
            return descriptor.url;
        }

        @Override
        public double getDuration() {
            return 0.0;
        }

        @Override
        public boolean isInitSegment() {
            return descriptor.encrypted;
        }

        @Override
        public int getBitrate() {
            return 0;
        }

        @Override
        public String getCodecs() {
            return assetUuid;
        }

        @Override
        public int getIndex() {
            return 1;
        }
    }


    /**
     * Holds the fragment counters and sizes of the segmented file.
     */
    public static final class SegmentedFileState {
        public int completedCount = 0;
        public int downloadCount = 0;
        public AtomicInteger completedCount2 = new AtomicInteger(0);
        public AtomicInteger errorCount = new AtomicInteger(0);
        public AtomicInteger errorCount2 = new AtomicInteger(0);
        public CommonUtil.AtomicDouble bytesDownloaded = new CommonUtil.AtomicDouble();
        public CommonUtil.AtomicDouble bytesTotal = new CommonUtil.AtomicDouble();
    }

    /**
     * A null context throws. A null info object, or one that yields no line, inserts nothing.
     */
    public final void insertRootManifest(Context context, Object rootManifestInfo)
    {
        if(context == null)
        {
            throw new IllegalArgumentException("Invalid Context");
        }
        else if(rootManifestInfo != null)
        {
            String line = null;
            String lang = null;
            String subfolder = null;
            // Only MediaRendition info overrides this type. VariantStream rows always use 2.
            int definedType = 2;
            if(rootManifestInfo instanceof VariantStream)
            {
                // Any type other than VariantStream or MediaRendition leaves line null, so nothing
                // is inserted.
                line = ((VariantStream) rootManifestInfo).getParentUuid();
            }
            else if(rootManifestInfo instanceof MediaRendition)
            {
                line = ((MediaRendition) rootManifestInfo).getInstreamId();
                lang = ((MediaRendition) rootManifestInfo).getUuid();
                definedType = ((MediaRendition) rootManifestInfo).getContentState();
                subfolder = ((MediaRendition) rootManifestInfo).getAssetId();
            }
            if(!TextUtils.isEmpty(line))
            {
                ContentResolver r = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("uuid", this.uuid);
                values.put("line", line);
                values.put("lang", lang);
                values.put("sub_folder", subfolder);
                values.put("type", definedType);
                try
                {
                    CnCLogger l = CnCLogger.Log;
                    if(l.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        l.debug("Inserting root manifest into " + this.uuid + " info for: " +  line);
                    }
                    // A failed insert is only logged and never reaches the caller.
                    r.insert(ManifestContract.getContentUri(this.getIdentifier()), values);
                }
                catch(Exception e)
                {
                    CnCLogger l = CnCLogger.Log;
                    if(l.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                    {
                        l.error("Root Manifest insertion failed", e);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the stored errorType of this asset is one of the listed values. A
     * null cursor, no matching row or a query exception all give false.
     */
    public final boolean canAddAsset(ContentResolver r)
    {
        boolean canAdd = false;
        Cursor c = null;
        try
        {
            //check that asset is in proper state for fragments bulk insert
            Uri getContent = Uri.parse(AssetContract.AssetContentColumns.contentUri(this.getIdentifier()) + "/cid/" + this.uuid);
            c = r.query(getContent, new String[]{"_id", "errorType"}, null, null, null);
            if(c!=null && c.moveToFirst())
            {
                int status;
                status = (int) c.getLong(c.getColumnIndex("errorType"));
                CnCLogger l = CnCLogger.Log;
                if(l.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    l.debug("Current asset status is: " + status);
                }
                switch(status){
                    case 19:
                    case -3:
                    case -2:
                    case -1:
                    case 0:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        canAdd = true;
                        break;
                    default:
                        break;
                }
            }
            else if(c==null)
            {
                CnCLogger l = CnCLogger.Log;
                if(l.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                {
                    l.error("Error in verifyCanAdd: returned cursor was null");
                }
            }
            else
            {
                //c.getCount==0
                CnCLogger l = CnCLogger.Log;
                if(l.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                {
                    l.error("Error in verifyCanAdd: returned cursor was empty.");
                }
            }
        }
        catch(Exception e)
        {
            CnCLogger l = CnCLogger.Log;
            if(l.shouldLog(CommonUtil.CnCLogLevel.ERROR))
            {
                l.error("error verifying HLS file instance", e);
            }
        }
        finally
        {
            if(c!=null && !c.isClosed())
            {
                c.close();
            }
        }
        return canAdd;
    }

    /**
     * Inserts the descriptors in bulk batches of at most 250 rows and returns how many rows the
     * provider accepted. For example, 600 descriptors go in as [0,250), [250,500) and [500,600).
     * An empty list inserts nothing and returns 0. A null list or a null application context
     * throws.
     */
    public final int addSegmentDescriptors(List<FragDescriptor> fragments, boolean addCountChanges, IEngVSegmentedFile.SegmentCallback callback)
    {
        if(fragments == null)
        {
            throw new IllegalArgumentException("aFragments cannot be null");
        }
        Context context = CommonUtil.getDiModule().getApplicationContext();
        if(context == null)
        {
            throw new IllegalArgumentException("Invalid Context");
        }
        int completeCount = 0;
        int videoCount = 0;
        int result = 0;
        ContentResolver r = context.getContentResolver();
        //verify the asset can take fragments
        if(canAddAsset(r))
        {
            int size = fragments.size();
            int count = 0;
            int threshold = 0;
            int mid = (250 < size) ? 250 : size;
            ContentProviderClient partialProvider = null;
            // URL resolution runs only when a callback is given and reports itself enabled.
            boolean useKeys = (callback != null) ? callback.isEnabled() : false;

            // One wrapper is reused for every descriptor. Only its descriptor field changes
            // between calls.
            FDWrapper w = new FDWrapper();
            w.assetUuid = this.uuid;
            try
            {
                partialProvider = r.acquireContentProviderClient(this.getIdentifier());

                while(count < size)
                {
                    // Each batch starts at the number of rows inserted so far, so the window
                    // advances only by what the provider accepted.
                    List<FragDescriptor> subset = fragments.subList(threshold, mid);
                    ContentValues[] bulkList = new ContentValues[subset.size()];
                    int t = 0;
                    int v = 0;
                    for(int k = 0; k < subset.size(); k++)
                    {
                        FragDescriptor descriptor = subset.get(k);
                        if(!descriptor.raw && useKeys)
                        {
                            w.descriptor = descriptor;
                            // An empty result keeps the original URL. Otherwise the caller's
                            // descriptor is changed in place, so the new URL is also what gets
                            // stored.
                            String id = callback.resolveUrl(w);
                            if(!TextUtils.isEmpty(id))
                            {
                                if(!id.equals(descriptor.url))
                                {
                                    descriptor.url = id;
                                }
                            }
                        }
                        bulkList[k] = buildFragmentValues(descriptor, context, r);
                        CnCLogger l = CnCLogger.Log;
                        if(l.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                        {
                            l.verbose("AssetUuid" + this.getUniqueKey().toString() + " addSegmentDescriptors: Adding Segment Values: " + bulkList[k].toString());
                        }
                        if(!subset.get(k).raw)     //don't count sub manifest or enc key as fragment
                        {
                            t++;
                            if(subset.get(k).fileType == 2)
                            {
                                v++;
                            }
                        }
                    }
                    // The insert result counts rows, which includes raw entries. The t and v
                    // counters exclude them.
                    int rc = partialProvider.bulkInsert(FragmentColumns.fragmentUri(this.getIdentifier()), bulkList);
                    count += rc;
                    result += rc;
                    completeCount += t;
                    videoCount += v;
                    // A short insert ends the loop, but the rows already inserted stay in place
                    // and remain part of the result.
                    if(rc != bulkList.length)
                    {
                        //couldn't insert all the segments so stop processing.
                        CnCLogger l = CnCLogger.Log;
                        if(l.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        {
                            l.info("Could not add fragments for asset");
                        }
                        count = size;
                    }
                    threshold = count;
                    mid = ((count + 250) < size) ? (count + 250) : size;
                }

            }
            catch(Exception e)
            {
                CnCLogger l = CnCLogger.Log;
                if(l.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                {
                    l.error("failure bulk insert on fragment list", e);
                }
            }
            finally
            {
                if(partialProvider!=null)
                {
                    partialProvider.release();
                }
            }
        }
        else
        {
            CnCLogger l = CnCLogger.Log;
            if(l.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                l.debug("Failed to pass verifyCanAdd() check!");
            }
        }
        // This also runs when the state check failed, in which case it adds zero to both counters.
        if(addCountChanges)
        {
            state2.completedCount+=completeCount;
            state2.downloadCount+=videoCount;
            CnCLogger l = CnCLogger.Log;
            if(l.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                l.debug("AssetUuid" + this.getUniqueKey().toString() + " addSegmentDescriptors: Added total frags " + completeCount + " of which video are " + videoCount);
            }
            this.unregisterFile();
        }
        return result;
    }

    /**
     * An asset with unsupported DRM is never reported as downloaded. Once hasAllLicenses is true,
     * the provider is not queried again.
     */
    @Override
    public boolean isSegmentsDownloaded(Context context)
    {
        if(unsupportedDrm)
        {
            return false;
        }

        boolean result = true;
        if(drmProtected && !hasAllLicenses)
        {
            try
            {
                List<ISegment> segments = getSegmentsOfType7(context);
                int count = 0;
                int total = segments.size();
                for(ISegment s : segments)
                {
                    // a stored license is marked complete (10)
                    if(((SegmentRecord) s).getIndex() == 10)
                    {
                        count++;
                    }
                }
                // An empty license list gives 0 == 0, so it counts as having all licenses.
                hasAllLicenses = (count == total);
                result = hasAllLicenses;
            }
            catch(Exception e)
            {
                // A failed query or a segment that is not a SegmentRecord leaves the result false,
                // because the flag was false on entry.
                result = hasAllLicenses;
                CnCLogger l = CnCLogger.Log;
                if(l.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                {
                    l.error("Problem checking Licenses.", e);
                }
            }
        }
        return result;
    }

    @Override
    public void clearSegments()
    {
        state2.errorCount2.set(0);
    }

    /**
     * Builds the ContentValues under which this asset is persisted.
     */
    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();

        values.put("assetId", getDisplayName());
        values.put("currentSize", getProgress());
        values.put("assetUrl", getLocalPath());
        values.put("description", getMimeType());
        values.put("firstPlayTime", getStartTime());
        values.put("endWindow", getSizeBytes());
        values.put("startWindow", getDateAdded());
        values.put("eap", getTotalBytes());
        values.put("ead", getDownloadedBytes());
        values.put("customHeaders", getHeaders());
        values.put("adSupport", getErrorCode());
        values.put("subscribed", isPaused());
        values.put("autoCreated", isForced());
        values.put("hlsdownloadEncryptionKeys", isSegmented());
        values.put("hlsVersion", getBaseUrl());
        values.put("playlistType", getSegmentPath());
        values.put("hlsCodecs", getBaseDirectory());
        values.put("errorType", state);
        values.put("expectedSize", getPercentComplete());
        values.put("contentLength", getDuration());
        values.put("filePath", getManifestUrl());
        values.put("uuid", getUniqueKey());
        values.put("pending", isAvailable());
        values.put("contentType", type);
        values.put("subContentType", version);
        values.put("completeTime", getExpiryTime());
        values.put("feedUuid", getTag());
        values.put("clientAuthority", getIdentifier());
        // The counters are persisted under these columns: completedCount2, errorCount,
        // completedCount and downloadCount, in that order.
        values.put("hlsFragmentCompletedCount", state2.completedCount2.get());
        values.put("hlsVideoFragmentCompletedCount", state2.errorCount.get());
        values.put("hlsFragmentCount", state2.completedCount);
        values.put("hlsVideoFragmentCount", state2.downloadCount);
        values.put("bitrate", getTotalSize());
        values.put("audio_bitrate", getSegmentDuration());
        values.put("resolution", getResolution());
        try
        {
            // The manifest is stored gzipped, but if gzip throws it is stored as the plain string.
            // Readers must handle both forms.
            values.put("manifest_string", gzip(getManifestUrl2()));
        }
        catch (IOException e)
        {
            values.put("manifest_string", getManifestUrl2());
        }
        values.put("targetDuration", getStartOffset());

        values.put("durationSeconds", getLastModified());
        values.put("errorCount", Long.valueOf(errorCount));
        values.put("hlsRetryCount", errorThreshold);
        values.put("httpStatusCode", priority);

        values.put("width", width);
        values.put("height", height);

        values.put("protected", drmProtected);
        values.put("unsupportedProtection", unsupportedDrm);
        values.put("protectionUuid", drmSchemeId);
        values.put("hasAllLicenses", hasAllLicenses);
        values.put("segmentErrorCount", state2.errorCount2.get());

        values.put("downloadPermissionCode", errorCode);
        values.put("downloadPermissionResponse", Common.Serializer.serialize(permission));

        // Stored as the raw bits of the double. Read it back with Double.longBitsToDouble.
        values.put("activePercentOfDownloads", Double.doubleToRawLongBits(getDownloadRate()));
        values.put("assetDownloadLimit", getRetryCount());

        values.put("fastplay", isComplete());
        values.put("fastPlayReady", isDirty());
        values.put("addedToQueue", deletable);

        return values;
    }

    @Override
    public int getSegmentCount() {
        // Version 4 is reported as 6. Every other version is returned unchanged.
        return (version == 4) ? 6 : version;
    }

    /**
     * In state 10 this returns the downloaded size. Otherwise it returns the larger of the two
     * sizes, and when the downloaded size is the larger one it gets a 2% margin. For example, 1000
     * downloaded against 900 expected gives 1020.
     */
    @Override
    public double getPercentComplete() {
        if(10 == state)
        {
            return downloadedSize.get();
        }
        else
        {
            if(expectedSize < downloadedSize.get())
            {
                return (downloadedSize.get()) * 1.02;
            }
            else
            {
                return expectedSize;
            }
        }
    }

    @Override
    public int getFirstSegmentIndex() {
        return state2.errorCount2.get();
    }

    @Override
    public void refreshSegments()
    {
        CnCLogger l = CnCLogger.Log;
        if(l.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            l.debug(" INITIALIZING SEGMENT PROVIDER");
        }
        // The list is created lazily with the batch capacity as its initial size and is never
        // replaced once it exists.
        if(segments == null)
        {
            segments = new ArrayList<SegmentRecord>(VirtuosoSegmentedFile.batchCapacity);
        }
        // The check runs only when the asset is available, wifiOnly is set and fastPlay is set.
        if(isAvailable() && wifiOnly && fastPlay)
        {
            if(version != 8) {
                //only DASH assets (sub content type 8) are checked
                return;
            }

            Context context = CommonUtil.getAppContext();
            if(context != null) {
                ContentResolver resolver = context.getContentResolver();
                Cursor result = null;
                try {
                    Uri segmentQuery = Uri.parse(FragmentColumns.fragmentUri(getIdentifier()) + "/parent/" + this.uuid);

                    // The query counts non-raw, non-fastplay segments in errorType 10 that are not
                    // pending. A null cursor skips the reset.
                    result = resolver.query(segmentQuery, new String[]{"_id"}, "isRaw=0 AND fastplay=0 AND errorType=10 AND pending=0", null, null);

                    if(result != null && result.getCount() == 0)
                    {
                        //seg history is empty, reset downloading state for fastplay refresh
                        ContentValues updateOnRefresh = new ContentValues();
                        updateOnRefresh.put("pending", 1);
                        updateOnRefresh.put("errorType", 1);
                        updateOnRefresh.put("expectedSize", -1);
                        updateOnRefresh.put("contentLength", -1);
                        // Only non-raw fastplay segments are set back to pending with unknown
                        // sizes.
                        resolver.update(segmentQuery, updateOnRefresh, "isRaw=0 AND fastplay!=0", null);

                        // The in-memory counters are zeroed to match the reset rows, and then the
                        // asset is saved through the asset manager.
                        state2.errorCount.set(0);
                        state2.completedCount2.set(0);
                        state2.bytesTotal.set(0.0);
                        state2.bytesDownloaded.set(0.0);
                        CommonUtil.getDiModule().getComponents().getAssetManager().update(this, true);
                    }
                } catch (Exception e) {
                    CnCLogger log = CnCLogger.Log;
                    if (log.shouldLog(CommonUtil.CnCLogLevel.WARN))
                    {
                        log.warn("Issue with checking segments on fastplay DASH asset prior to download" + e.getMessage());
                    }
                } finally {
                    if (result != null) {
                        result.close();
                    }
                }
            }
        }
    }

    @Override
    public String getResolution()
    {
        return resolution;
    }

    @Override
    public int getQualityLevel()
    {
        return state2.completedCount;
    }

    @Override
    public void setSegmentCount(int count) {
        state2.completedCount2.set(count);
    }

    /**
     * Returns the highest bitrate first and the lowest second. Ties keep the earliest level. A
     * single level is returned twice, and an empty list gives two nulls.
     */
    public final List<QualityLevel> selectQualityExtremes(List<QualityLevel> levels) {

        QualityLevel highest = null;
        QualityLevel lowest = null;

        for (QualityLevel level : levels) {
            if (highest == null || level.getBitrate() > highest.getBitrate()) {
                highest = level;
            }
            if (lowest == null || level.getBitrate() < lowest.getBitrate()) {
                lowest = level;
            }
        }

        List<QualityLevel> extremes = new LinkedList<>();
        extremes.add(highest);
        extremes.add(lowest);

        return extremes;
    }

    /**
     * Inserts one raw fastplay row under this asset. A failed insert is only logged.
     */
    public final void addFastPlaySubmanifest(PlaylistInfo playlist, String localPath)
    {
        Context context = CommonUtil.getDiModule().getApplicationContext();
        ContentValues cv = new ContentValues();
        cv.put("assetUrl", playlist.url.toString());
        cv.put("completeTime", -1);
        cv.put("currentSize", 0);
        cv.put("expectedSize", -1);
        cv.put("errorType", 0);
        cv.put("filePath", localPath);

        cv.put("pending", 0);
        cv.put("parentUuid", uuid);

        //hard codes for fastplay here
        cv.put("duration", 0);
        cv.put("enc_fragment", 0);
        cv.put("isRaw", 1);
        cv.put("fileType", 10);
        cv.put("rawParent", -1);
        cv.put("containsAd", 0);
        long currentTime = clock.getDuration();
        cv.put("creationTime", currentTime);
        // This later put replaces the -1 set above, so the stored completeTime is the clock value.
        cv.put("completeTime", currentTime);
        Uri rc = context.getContentResolver().insert(FragmentColumns.fragmentUri(getIdentifier()), cv);
        if(rc == null) {
            CnCLogger l = CnCLogger.Log;
            if (l.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                l.warn("Failed to add submanifest for fastplay");
            }
        }
    }

    @Override
    public int getLastSegmentIndex()
    {
        return state2.errorCount.get();
    }

    @Override
    public int getFailedSegmentCount() {
        return height;
    }

    @Override
    public long getStartOffset()
    {
        return targetDuration;
    }

    public final ContentValues buildFragmentValues(FragDescriptor descriptor, Context context, ContentResolver resolver)
    {
        ContentValues entry = createFragmentValues(descriptor.url);
        entry.put("duration", descriptor.duration);
        entry.put("enc_fragment", (descriptor.encrypted) ? 1 : 0);
        entry.put("enc_data", descriptor.encData);
        entry.put("enc_method", descriptor.encMethod);
        entry.put("isRaw", (descriptor.raw) ? 1 : 0);
        entry.put("rawTag", descriptor.rawTag);
        entry.put("rawData", descriptor.rawData);
        entry.put("fileType", descriptor.fileType);
        entry.put("fileSubtype", descriptor.fileSubtype);
        entry.put("rawAttribs", descriptor.rawAttribs);
        // For fileType 7 the stored rawParent is always -1, whatever the descriptor holds.
        entry.put("rawParent", (descriptor.fileType == 7) ? -1 : descriptor.rawParent);
        entry.put("rawId", descriptor.rawId);
        entry.put("containsAd", 0);
        // Raw entries are stored as not pending. Other entries leave pending to the values from
        // createFragmentValues.
        if(descriptor.raw)
        {
            entry.put(
                    "pending",
                    0
            );
        }
        if(descriptor.fileType == 7)
        {
            if(descriptor.license)
            {
                //this is a DRM license
                entry.put("errorType", 10);    //mark complete so it isn't downloaded with a normal segment
                long currentTime = clock.getDuration();
                entry.put("creationTime", currentTime);
                entry.put("completeTime", currentTime);
            }
            else
            {
                // For a non-license fileType 7 entry, errorType takes the descriptor's rawParent
                // value.
                entry.put("errorType", descriptor.rawParent);
            }
        }
        entry.put("fastplay", descriptor.fastplay);
        entry.put("fpBitRate", descriptor.fpBitRate);
        // expectedSize is written only for fastplay entries with a positive size. Otherwise it is
        // left to the default values.
        if(descriptor.fastplay != 0 && descriptor.expectedSize > 0)
        {
            entry.put("expectedSize", descriptor.expectedSize);
        }
        entry.put("segIndx", descriptor.segmentIndex);
        return entry;
    }

    @Override
    public void replaceUrl(String proxyUrl, String fileUrl) {
        this.contentType2 = proxyUrl;
        this.assetKey = fileUrl;
    }

}
