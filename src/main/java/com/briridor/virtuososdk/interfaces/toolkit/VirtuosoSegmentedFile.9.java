package com.briridor.virtuososdk.interfaces.toolkit;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import app.backplane.store.FragmentColumns;
import app.download.api.SegmentRecord;
import app.download.api.ItemIterator;
import app.download.api.SegmentIterator;
import app.download.api.PlaybackTimer;
import app.download.api.AssetRecord;
import app.download.cleanup.PermissionChecker;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Segments copy references to state2, downloadedSize and clock when built. Replacing these objects
 * later does not reach existing segments, while updating them in place does.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{

    public String manifestContent;
    public boolean complete = true;
    public String lastErrorMessage = "";
    public long startTime = 0L;
    public long endTime = 0L;
    public String subfolder = null;
    public long lastUpdateTime = 0L;
    public CommonUtil.AtomicDouble currentProgress = new CommonUtil.AtomicDouble(0.0);
    public SegmentedFileState state2;
    public PlaybackTimer clock;

    public static final class ExistingSegmentState
    {
        public int errorType;
        public String filePath;
        public double contentLength;
        public double expectedSize;
        public double currentSize;
        public int httpStatusCode;
        public String mimeType;
    }

    /**
     * Counters shared by the file's segments. Only the AtomicInteger and AtomicDouble fields
     * update atomically; downloadCount and completedCount are plain ints.
     */
    public static final class SegmentedFileState
    {
        public int downloadCount = 0;

        public int completedCount = 0;
        public AtomicInteger completedCount2 = new AtomicInteger(0);

        public AtomicInteger errorCount = new AtomicInteger(0);
        public AtomicInteger errorCount2 = new AtomicInteger(0);

        public CommonUtil.AtomicDouble bytesDownloaded = new CommonUtil.AtomicDouble();
        public CommonUtil.AtomicDouble bytesTotal = new CommonUtil.AtomicDouble();
    }

    public static final class IntWrapper
    {
        public int value;

        private IntWrapper()
        {
            this.value = 0;
        }

        public static int getValue(IntWrapper wrapper)
        {
            return wrapper.value;
        }

        /**
         * Post-increment: with value 3 this returns 3 and leaves 4.
         */
        public static int getAndIncrement(IntWrapper wrapper)
        {
            final int ret = wrapper.value;
            wrapper.value++;
            return ret;
        }
    }

    public static class FragDescriptor
    {
        public String rawTag;
        public int rawId;
        public int rawParent;
        public boolean raw = false;
        public String url;

        public long duration;
        public boolean encrypted2 = false;

        public int type;
        public boolean encrypted;
        public String rawData;
        public String encData;
        public int retryCount = 0;
        public int priority = 0;
        public String encMethod;
        public long byteLength = -1;
        public String fileSubtype;
        public String keyUrl;
        public int flags = 0;

        private FragDescriptor() {}
    }

    /**
     * This class contains the logic for tracking metadata about a local fragment
     * on the parent manifest.  This container is used to track progress on the
     * parent asset and to track the state of fragments as they download.
     *
     */
    public static class VirtuosoFileSegment implements SegmentRecord
    {
        public String parentId;
        public String parentFilePath;
        public String parentAssetUrl;

        public PlaybackTimer fragmentStore;

        public SegmentedFileState parentState;
        public CommonUtil.AtomicDouble parentProgress;

        public String filePath = null;   /** The local file url     */
        public String assetUrl = null;   /** The remote file url    */
        public int segmentId = -1;       /** Important for uri      */
        public double expectedSize = -1F;
        public double contentLength = -1F;
        public double currentSize = 0F;
        public int errorType;
        public boolean pending = false;
        public long completeTime = -1;  // when the fragment finished; -1 until then
        public long duration = 0L;
        public boolean encrypted = false;
        public String encData = null;
        public String encMethod = null;
        public String customHeaders;
        public int httpStatusCode = 0;
        public boolean isRaw;
        public String rawTag;
        public String rawData;
        public String rawAttribs;
        public int rawId;
        public int rawParent;
        public int fileType2;
        public String fileSubtype;
        public String mimeType;
        public int fastplay;

        public boolean complete = false;            /** flag to indicate if download is complete    */

        public Double lastPercentContribution = new Double(0);   // percent the fragment has contributed to the overall file percentage
        public int containsAd;
        public int fpBitRate;
        public int segmentIndex;


        /**
         * A new segment starts pending unless it is raw, with errorType 1, no local path and
         * segmentId -1.
         */
        public VirtuosoFileSegment(FragDescriptor fd, VirtuosoSegmentedFile vf)
        {
            this.parentId = vf.getUniqueKey();
            this.parentAssetUrl = vf.getManifestUrl();
            this.parentFilePath = vf.getIdentifier();
            this.parentState = vf.state2;
            this.parentProgress = vf.downloadedSize;
            CommonUtil.AtomicDouble fileProgress = vf.currentProgress;
            this.fragmentStore = vf.clock;

            this.assetUrl = fd.url;
            this.duration = fd.duration;
            this.pending = (!fd.raw);
            this.encrypted = fd.encrypted;
            this.encData = fd.encData;
            this.encMethod = fd.encMethod;
            this.isRaw = fd.raw;
            this.rawId = fd.rawId;
            this.rawTag = fd.rawTag;
            this.rawData = fd.rawData;
            this.rawAttribs = fd.keyUrl;
            this.rawParent = fd.rawParent;
            this.fileType2 = fd.type;
            this.fileSubtype = fd.fileSubtype;

            // isComplete and isValid read fastplay, so for new segments they follow fd.retryCount.
            this.fastplay = fd.retryCount;

            this.filePath = null;
            this.segmentId = -1;
            this.expectedSize = -1F;
            this.contentLength = 0F;
            this.currentSize = 0F;
            this.errorType = 1;
            this.customHeaders = null;
            this.httpStatusCode = 0;
            this.mimeType = null;

            lastPercentContribution = 0.0;
            this.containsAd = 0;
            this.segmentIndex = fd.flags;
        }

        public VirtuosoFileSegment(Cursor c, VirtuosoSegmentedFile vf)
        {
            this.parentId = vf.getUniqueKey();
            this.parentAssetUrl = vf.getManifestUrl();
            this.parentFilePath = vf.getIdentifier();
            this.parentState = vf.state2;
            this.parentProgress = vf.downloadedSize;
            CommonUtil.AtomicDouble fileProgress = vf.currentProgress;
            this.fragmentStore = vf.clock;

            // getColumnIndex returns -1 for a missing column, so the cursor must carry every
            // column read here. completeTime is not read, so a loaded segment keeps -1, and its
            // stored completeTime is left alone until flush sets a new one.
            assetUrl = c.getString(c.getColumnIndex("assetUrl"));
            filePath = c.getString(c.getColumnIndex("filePath"));
            segmentId = c.getInt(c.getColumnIndex("_id"));
            expectedSize = c.getLong(c.getColumnIndex("expectedSize"));
            contentLength = c.getLong(c.getColumnIndex("contentLength"));
            currentSize = c.getLong(c.getColumnIndex("currentSize"));
            errorType = (int) c.getLong(c.getColumnIndex("errorType"));
            // Stored flags are 1 or 0; any other value reads as false.
            int temp = c.getShort(c.getColumnIndex("pending"));
            pending =  (temp == 1);
            duration = c.getLong(c.getColumnIndex("duration"));
            temp = c.getShort(c.getColumnIndex("enc_fragment"));
            encrypted = (temp == 1);
            encData = c.getString(c.getColumnIndex("enc_data"));
            encMethod = c.getString(c.getColumnIndex("enc_method"));
            customHeaders = c.getString(c.getColumnIndex("customHeaders"));
            httpStatusCode = c.getInt(c.getColumnIndex("httpStatusCode"));

            temp = c.getShort(c.getColumnIndex("isRaw"));
            isRaw = (temp == 1);
            rawTag = c.getString(c.getColumnIndex("rawTag"));
            rawData = c.getString(c.getColumnIndex("rawData"));

            fileType2 = c.getInt(c.getColumnIndex("fileType"));
            fileSubtype = c.getString(c.getColumnIndex("fileSubtype"));
            mimeType = c.getString(c.getColumnIndex("mimeType"));
            rawAttribs = c.getString(c.getColumnIndex("rawAttribs"));

            rawId = c.getInt(c.getColumnIndex("rawId"));
            rawParent = c.getInt(c.getColumnIndex("rawParent"));
            // The double is kept as its raw IEEE 754 bits in an integer column so it round-trips
            // exactly; 0.5 is stored as 0x3FE0000000000000. toContentValues writes it back with
            // the matching doubleToRawLongBits.
            lastPercentContribution = Double.longBitsToDouble(c.getLong(c.getColumnIndex("lastPercentContribution")));

            containsAd = c.getInt(c.getColumnIndex("containsAd"));
            fastplay = c.getInt(c.getColumnIndex("fastplay"));
            fpBitRate = c.getInt(c.getColumnIndex(("fpBitRate")));
            segmentIndex = c.getInt(c.getColumnIndex(("segIndx")));
        }

        public static String[] splitSubfolders(String str)
        {
             // split takes a regular expression, and this separator has no special characters, so
             // it matches literally. Null or empty input gives an empty array, and trailing empty
             // parts are dropped.
             return !TextUtils.isEmpty(str) ? str.split("TEMPLATED_CNC_SUBFOLDER") : new String[0];
        }

        public static String buildSubfolderPath(String mimetype)
        {
            // Keeps at most the first two parts. "a", separator, "b", separator, "c" gives "a/b";
            // a string without the separator is returned whole; null or empty gives null. A
            // leading separator gives a path starting with "/".
            String path = null;
            String[] seg = splitSubfolders(mimetype);
            if (seg.length > 1)
            {
                path = seg[0] + "/" + seg[1];
            }
            else if (seg.length > 0)
            {
                path = seg[0];
            }
            return path;
        }

        @Override
        public void saveTo(Context context, SegmentRecord record)
        {
            filePath = record.getUri();
            assetUrl = record.getByteRange();
            expectedSize = record.getStartTime();
            contentLength = record.getDuration();
            currentSize = record.getPresentationTime();
            pending = record.isEncrypted();
            duration = record.getFileSize();
            encrypted = record.isInitSegment();
            encData = record.getName2();
            encMethod = record.getEncryptionKey();
            httpStatusCode = record.getBitrate();
            errorType = record.getIndex();
            fileType2 = record.getState();
            fileSubtype = record.getMimeType();
            complete = record.isEncrypted2();
            mimeType = record.getKey();
            segmentIndex = record.getBandwidth();

            ContentValues values = new ContentValues();
            values.put("filePath", filePath);
            values.put("assetUrl", assetUrl);
            values.put("currentSize", currentSize);
            values.put("expectedSize", expectedSize);
            values.put("contentLength", contentLength);
            values.put("errorType", errorType);
            values.put("httpStatusCode", httpStatusCode);
            values.put("pending", pending ? 1 : 0);
            values.put("fileType", fileType2);
            values.put("fileSubtype", fileSubtype);
            values.put("mimeType", mimeType);

            values.put("duration", duration);
            values.put("enc_fragment", encrypted);
            values.put("enc_data", encData);
            values.put("enc_method", encMethod);
            values.put("segIndx", segmentIndex);
            ContentResolver provider = context.getContentResolver();
            try
            {
                int recs = provider.update(
                        ContentUris.withAppendedId(FragmentColumns.fragmentUri(parentFilePath), segmentId),
                        values,
                        null,
                        null
                );
                // Exactly one row is expected. Zero or several rows are only logged, and the
                // in-memory copy keeps the new values.
                if (recs != 1)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
                        CnCLogger.Log.warn("Failed to save fragment update on copy");
                }
            }
            catch (Exception e)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                    CnCLogger.Log.error("failed copy fragment", e);
            }
        }

        @Override
        public boolean save(Context context, boolean skipLargeColumns)
        {
            // A null context throws instead of returning false.
            if (context == null)
            {
                throw new IllegalArgumentException("Invalid Context");
            }
            ContentResolver provider = context.getContentResolver();
            int recs = 0;
            try
            {
                recs = provider.update(
                        ContentUris.withAppendedId(FragmentColumns.fragmentUri(parentFilePath), segmentId),
                        toContentValues(skipLargeColumns),
                        null,
                        null
                );
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("updated records " + recs);
            }
            catch (Exception e)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                    CnCLogger.Log.error("failed updating fragment", e);
            }
            // Returns true only if at least one row changed; a provider exception is logged and
            // reported as false.
            return recs > 0;
        }

        @Override
        public int getIndex()
        {
            return errorType;
        }

        @Override
        public void setPlayable(boolean playable)
        {
            containsAd = 2;
        }

        @Override
        public boolean isDownloaded()
        {
            return (containsAd == 1);
        }

        @Override
        public boolean isStored()
        {
            return (containsAd == 2);
        }

        @Override
        public void setBitrate(int bitrate)
        {
            errorType = bitrate;
        }

        @Override
        public int getBitrate()
        {
            return httpStatusCode;
        }

        @Override
        public double getStartTime()
        {
            return expectedSize;
        }

        @Override
        public void setRetryCount(int retryCount)
        {
            this.httpStatusCode = retryCount;
        }

        @Override
        public double getDuration()
        {
            return contentLength;
        }

        @Override
        public int getRetryCount()
        {
            return rawParent;
        }

        @Override
        public long getFileSize()
        {
            return this.duration;
        }

        @Override
        public int getIndex2()
        {
            return rawId;
        }

        @Override
        public String getRawData()
        {
            return rawData;
        }

        @Override
        public String getRawAttribs()
        {
            return rawAttribs;
        }

        @Override
        public AssetRecord toRecord()
        {
            return new AssetRecord(
                    filePath,
                    assetUrl,
                    segmentId,
                    errorType,
                    contentLength,
                    mimeType,
                    fileSubtype,
                    encrypted,
                    fastplay,
                    containsAd
            );
        }

        @Override
        public int getBandwidth()
        {
            return segmentIndex;
        }

        @Override
        public double getPresentationTime()
        {
            // This getter reads the file's length on disk and pushes the difference into the
            // parent total. File.length() gives 0 for a missing file, so a deleted file subtracts
            // this segment's bytes from the parent.
            if (!TextUtils.isEmpty(filePath))
            {
                File f = new File(filePath);
                this.updateCurrentSize(f.length());
            }
            return currentSize;
        }

        @Override
        public void setStartTime(double t)
        {
            this.contentLength = t;
        }

        @Override
        public void setEndTime(double t)
        {
            this.expectedSize = t;
        }

        @Override
        public void setDuration(double d)
        {
            // Size comes first, then contribution, because the contribution reads currentSize.
            updateCurrentSize(d);
            updateParentContribution();
        }

        @Override
        public void setUrl(String url)
        {
            filePath = url;
        }

        @Override
        public void reset()
        {
            this.setUrl(buildSegmentPath(this.assetUrl, this.segmentId, this.parentAssetUrl, this.fileSubtype, this.encrypted, this.fastplay, this.isDownloaded()));
        }

        @Override
        public String getKey()
        {
            return mimeType;
        }

        @Override
        public void setChecksum(String chksum)
        {
            this.mimeType = chksum;
        }

        @Override
        public String getByteRange()
        {
            return assetUrl;
        }

        @Override
        public String getMimeType()
        {
            // For a null or empty fileSubtype the array is empty and the value itself is returned.
            // Otherwise only the part before the first separator is returned.
            String[] seg = splitSubfolders(fileSubtype);
            if (seg.length > 0)
            {
                return seg[0];
            }
            return fileSubtype;
        }

        @Override
        public void setLocalPath(String localPath)
        {
            this.parentId = localPath;
        }

        @Override
        public String getLocalPath()
        {
            return rawTag;
        }

        @Override
        public Bundle getExtras() {
            return CommonUtil.jsonToBundle(this.customHeaders, "headers");
        }

        @Override
        public void setLive(boolean live)
        {
            this.pending = live;
        }

        @Override
        public boolean isLive()
        {
            boolean ret = false;
            if (this.fastplay > 0)
            {
                // True only when fastplay is positive and the expected size is positive.
                ret = (this.expectedSize > 0);
            }
            return ret;
        }

        @Override
        public boolean isEncrypted()
        {
            return pending;
        }

        @Override
        public String getName2()
        {
            return encData;
        }

        @Override
        public boolean isInitSegment()
        {
            return encrypted;
        }

        @Override
        public String getEncryptionKey()
        {
            return encMethod;
        }

        @Override
        public String getUri()
        {
            // Only a permission result of 1 exposes the path; any other result returns null.
            // getUrl returns filePath with no check.
            final int permission = new PermissionChecker().checkAssetPermission(parentId);
            // Do not return the file path if not allowed
            if (permission != 1)
            {
                return null;
            }
            else
            {
                return filePath;
            }
        }

        @Override
        public void flush() {
            // The completion time comes from the file's clock, which must be non-null here. A
            // known expected size, including 0, then replaces currentSize so the parent total
            // reaches the full amount.
            this.completeTime = this.fragmentStore.getDuration();
            this.errorType = 10;
            this.pending = false;
            this.complete = true;

            if (this.expectedSize > -1F)
                this.updateCurrentSize(this.expectedSize);

            // Each call adds one, so flushing the same segment twice counts it twice.
            this.parentState.completedCount2.incrementAndGet();

            // This runs after the size is set so the contribution reflects the final size.
            this.updateParentContribution();
        }

        @Override
        public void setComplete(boolean complete)
        {
          containsAd = 1;
        }

        @Override
        public int getState() {
            return fileType2;
        }

        @Override
        public void setDownloaded(boolean downloaded)
        {
            this.complete = downloaded;
        }

        @Override
        public boolean isComplete()
        {
            return this.fastplay > 0;
        }

        @Override
        public String getCodecs()
        {
            return this.parentId;
        }

        @Override
        public boolean isReady()
        {
            return isRaw;
        }


        @Override
        public void setSegmentName(String name)
        {
            assetUrl = name;
        }

        @Override
        public boolean isEncrypted2()
        {
            return complete;
        }

        @Override
        public boolean isValid()
        {
            return fastplay == 2;
        }

        @Override
        public int getSequence()
        {
            return segmentId;
        }

        @Override
        public ContentValues toContentValues(boolean skipLargeColumns) {
            ContentValues f = new ContentValues();
            // The flag picks one of two separate column sets rather than trimming one. True writes
            // only assetUrl and customHeaders; false writes everything else and omits those two.
            // Neither set includes duration, the enc_ columns or segIndx.
            if (skipLargeColumns)
            {
                f.put("assetUrl", assetUrl);
                f.put("customHeaders", customHeaders);
            }
            else
            {
                f.put("currentSize", currentSize);
                f.put("expectedSize", expectedSize);
                f.put("contentLength", contentLength);
                f.put("errorType", errorType);
                f.put("httpStatusCode", httpStatusCode);
                f.put("filePath", filePath);
                f.put("pending", pending ? 1 : 0);
                f.put("fileType", fileType2);
                f.put("fileSubtype", fileSubtype);
                f.put("mimeType", mimeType);
                f.put("lastPercentContribution", Double.doubleToRawLongBits(lastPercentContribution));
                f.put("containsAd", containsAd);
                f.put("fastplay", fastplay);
                f.put("fpBitRate", fpBitRate);
                // completeTime stays -1 until flush, so saves made before then leave the stored
                // column untouched instead of writing -1.
                if (completeTime > 1)   // save completeTime only once it is set
                {
                    f.put("completeTime", completeTime);
                }
            }
            return f;
        }

        // used for determining % download of parent
        public double computeParentFraction()
        {
            final double segmentFraction = fractionOfSegment();
            final double segmentWeight = getAverageProgress(this.parentState);
            final double onePercentOfSegment = getProgress(this.parentState);

            // This is the share of the parent that this segment accounts for. For example, 500 of
            // 1000 bytes is 0.5, and with a weight of 0.01 that gives 0.005.
            final double fractionOfParent = segmentFraction * segmentWeight;

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
            {
                CnCLogger.Log.verbose("Segment " + getSequence() + " Calculating fraction complete for Parent: segmentWeight = " + segmentWeight);
                CnCLogger.Log.verbose("Segment " + getSequence() + " Calculating fraction complete for Parent: mCurrentSize = " + this.currentSize);
                CnCLogger.Log.verbose("Segment " + getSequence() + " Calculating fraction complete for Parent: mExpectedSize = " + this.expectedSize);
                CnCLogger.Log.verbose("Segment " + getSequence() + " Calculating fraction complete for Parent: 1 % of segment = " + onePercentOfSegment);
                CnCLogger.Log.verbose("Segment " + getSequence() + " Calculating fraction complete for Parent: fraction of segment = " + segmentFraction);
                CnCLogger.Log.verbose("Segment " + getSequence() + " Calculating fraction complete for Parent: fraction of parent = " + fractionOfParent );
            }
            return fractionOfParent;
        }

        public final void updateParentContribution() {
            final double currentFractionOfParent = computeParentFraction();
            // Only the change since the previous call is computed, and afterwards the stored value
            // equals the new fraction. For example, last 0.02 and now 0.05 gives a delta of 0.03
            // and leaves 0.05 stored, so repeated calls without progress add nothing.
            double contributionToFile = currentFractionOfParent - lastPercentContribution;
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.verbose("Current Percentage contributed by segment " + segmentId + " is " + lastPercentContribution);
                CnCLogger.Log.verbose("Current Fraction of Parent upd by segment " + segmentId + " is " + currentFractionOfParent);
                CnCLogger.Log.verbose("new contribution %  to Parent  by segment " + segmentId + " is " + contributionToFile);
            }
            lastPercentContribution += contributionToFile;
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.verbose("CNew Calc Percentage contributed by segment " + segmentId + " is " + lastPercentContribution);
                CnCLogger.Log.verbose("applying new contribution to ongoing");
            }
        }

        public final synchronized void updateCurrentSize(double currentSize) {
            final double diff = currentSize - this.currentSize;

            // Positive changes smaller than 0.00001 are dropped without touching this.currentSize.
            // Tiny increments therefore keep measuring against the old size and are applied once
            // they add up past the threshold. Zero and negative changes always go through.
            if (diff < 0.00001 && diff > 0F) return;

            // parentProgress is the file's own downloadedSize object, so this adds the delta to
            // the file-wide total that every segment of the file shares. If that total would drop
            // below zero it is pinned at 0, while this segment still records its new size.
            double result = parentProgress.addAndGet(diff);
            if (result < 0) {
                parentProgress.set(0);
            }
            this.currentSize = currentSize;
        }

        public final double fractionOfSegment() {
            // An unknown (-1) or zero expected size gives 0 instead of dividing by it. The result
            // is not capped, so a file larger than expected yields more than 1.
            if (this.expectedSize <= 0F)
                return 0F;
            else
                return (currentSize / this.expectedSize);
        }

        @Override
        public String getUrl()
        {
            return filePath;
        }
    }

    /**
     * Adapts a FragDescriptor to ISegment. Most getters return fixed values; isInitSegment and
     * getByteRange read the descriptor, which must be set first.
     */
    public static class FDWrapper implements ISegment
    {
        public String parentId;
        public FragDescriptor descriptor;

        @Override
        public int getSequence() {
            return 0;
        }

        @Override
        public double getStartTime() {
            return 0;
        }

        @Override
        public boolean isInitSegment() {
            return descriptor.encrypted;
        }

        @Override
        public String getByteRange() {
            return descriptor.url;
        }

        @Override
        public double getDuration() {
            return 0;
        }

        @Override
        public int getIndex() {
            return 1;
        }

        @Override
        public double getPresentationTime() {
            return 0;
        }

        @Override
        public int getBitrate() {
            return 0;
        }

        @Override
        public String getUri() {
            return null;
        }

        @Override
        public boolean isEncrypted() {
            return false;
        }

        @Override
        public String getCodecs() {
            return parentId;
        }

        @Override
        public Bundle getExtras() {
            return null;
        }

    }

    /**
     * Pages through a file's segment rows 1000 at a time. Rows are ordered by segIndx then _id, so
     * consecutive pages neither skip nor repeat rows while the table is unchanged.
     */
    public static class SegmentQueryResult implements SegmentIterator {

        public ContentResolver provider;
        public Cursor cursor = null;
        public VirtuosoSegmentedFile file;
        public String assetId;
        public int offset = 0;
        public boolean hasMore = false;
        public String selection;
        public String[] selectionArgs;

        public SegmentQueryResult(VirtuosoSegmentedFile vf, Context context, String assetId, String selection, String[] selectionArgs) {
            super();
            this.file = vf;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.assetId = assetId;
            this.provider = context.getContentResolver();
            // A failed first query leaves an empty iterator instead of throwing.
            try
            {
                loadNextBatch();
            }
            catch (Exception e)
            {
                CnCLogger.Log.error("problem retrieving fragments for [" + vf.getUniqueKey() +"]", e);
                hasMore = false;
            }
        }

        public final void loadNextBatch()
        {
            // Only one batch cursor is open at a time.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
                cursor = null;
            }
            // %1d and %2d are plain integers with minimum widths, so the third call asks for LIMIT
            // 2000, 1000.
            cursor = provider.query(Uri.parse(FragmentColumns.fragmentUri(assetId) + "/parent/" + file.getUniqueKey()),
                    null,
                    selection,
                    selectionArgs,
                    String.format("segIndx ASC, _id ASC LIMIT %1d, %2d", offset, 1000)
            );
            // The offset advances by a full page even when fewer rows came back. The next query
            // then returns nothing, and that ends the iteration.
            offset+=1000;
            hasMore = cursor!=null && cursor.getCount() > 0;
        }

        @Override
        public void close()
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        @Override
        public boolean hasNext()
        {
            return hasMore;
        }

        @Override
        public ISegment next()
        {
            VirtuosoFileSegment seg = null;
            if (cursor != null && cursor.getCount() > 0)
            {
                // The first call on a batch moves to row 0; later calls step forward.
                boolean hasRows = cursor.isBeforeFirst() ? cursor.moveToFirst() : cursor.moveToNext();
                if (hasRows)
                {
                    seg = new VirtuosoFileSegment(cursor, file);
                }
                else // Load another batch
                {
                    // When a batch is used up, the next one is loaded and the call repeats. This
                    // ends at an empty batch, which clears hasMore, so after the last row hasNext
                    // is still true and the final next returns null.
                    loadNextBatch();
                    return next();
                }
            }
            else
            {
                hasMore = false;
            }
            return seg;
        }
    }

    /**
     * Same paging as SegmentQueryResult, but reads only the ten columns AssetRecord needs, in the
     * order of toRecord's arguments.
     */
    public static class PlaybackInfoQueryResult implements ItemIterator
    {

        public ContentResolver provider;
        public Cursor cursor = null;
        public VirtuosoSegmentedFile file;
        public String assetId;
        public int offset = 0;
        public int totalCount = -1;
        public boolean hasMore = false;
        public String selection;
        public String[] selectionArgs;
        public static String[] projection =
        {
                "filePath", "assetUrl", "_id", "errorType", "contentLength",
                "mimeType", "fileSubtype", "enc_fragment", "fastplay", "containsAd"
        };
        public int[] columnIndexes = new int[10];

        public PlaybackInfoQueryResult(VirtuosoSegmentedFile vf, Context context, String assetId, String selection, String[] selectionArgs) {
            super();
            this.file = vf;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.assetId = assetId;
            this.provider = context.getContentResolver();
            try
            {
                loadNextBatch();
            }
            catch (Exception e)
            {
                CnCLogger.Log.error("problem retrieving fragments for [" + vf.getUniqueKey() +"]", e);
                hasMore = false;
            }
        }

        public final void loadNextBatch()
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
                cursor = null;
            }
            // A positive totalCount caps the last page. With totalCount 2500, offset 2000 asks for
            // 500 rows, and at offset 2500 no query is made and iteration ends. totalCount starts
            // at -1, which means no cap.
            final int batchSize = totalCount > 0 && totalCount - offset < 1000 ? totalCount - offset : 1000;
            if (batchSize > 0) {
                cursor = provider.query(Uri.parse(FragmentColumns.fragmentUri(assetId) + "/parent/" + file.getUniqueKey()),
                        projection,
                        selection,
                        selectionArgs,
                        String.format("segIndx ASC, _id ASC LIMIT %1d, %2d", offset,
                                batchSize)
                );
                offset += batchSize;
            } else
            {
                cursor = null;
            }
            hasMore = cursor != null && cursor.getCount() > 0;
            if (hasMore)
            {
                for (int i = 0; i < 10; i++)
                {
                    // Column positions are looked up once per batch; the loop bound 10 must match
                    // the lengths of projection and columnIndexes.
                    columnIndexes[i] = cursor.getColumnIndex(projection[i]);
                }
            }
        }

        @Override
        public void close()
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        @Override
        public boolean hasNext()
        {
            return hasMore;
        }

        @Override
        public AssetRecord next() {
            AssetRecord next = null;
            if (cursor != null && cursor.getCount() > 0) {
                boolean hasRows = cursor.isBeforeFirst() ? cursor.moveToFirst() : cursor.moveToNext();
                if (hasRows) {
                    next = new AssetRecord(
                            cursor.getString(columnIndexes[0]),
                            cursor.getString(columnIndexes[1]),
                            cursor.getInt(columnIndexes[2]),
                            cursor.getInt(columnIndexes[3]),
                            cursor.getDouble(columnIndexes[4]),
                            cursor.getString(columnIndexes[5]),
                            cursor.getString(columnIndexes[6]),
                            cursor.getShort(columnIndexes[7]) == 1,
                            cursor.getInt(columnIndexes[8]),
                            cursor.getInt(columnIndexes[9])
                    );
                } else { // Load another batch
                    loadNextBatch();
                    next = next();
                }
            } else {
                hasMore = false;
            }
            return next;
        }

        @Override
        public void removeAt(int index)
        {
            // Stores index as the row cap used by loadNextBatch; it takes effect from the next
            // batch.
            totalCount = index;
        }

        @Override
        public void skip(int offset)
        {
            // Sets an absolute row offset, not a relative one, and replaces the current batch at
            // once.
            this.offset = offset;
            loadNextBatch();
        }

        @Override
        public int size()
        {
            // Counts rows in the current batch only, not the whole result, and returns -1 once no
            // batch is loaded.
            return hasMore ? cursor.getCount() : -1;
        }
    }
}
