package com.briridor.virtuososdk.interfaces.toolkit;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import app.backplane.store.FragmentColumns;
import app.download.api.SegmentRecord;
import app.download.api.SegmentIterator;
import app.download.api.PlaybackTimer;
import app.download.api.model.Manifest;
import app.download.api.model.Rendition;
import app.asset.manifest.ManifestParserBase;
import app.asset.manifest.PlaylistInfo;
import app.asset.manifest.VariantInfo;
import download.engine.DownloadSpec;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okio.Okio;
import okio.BufferedSink;

/**
 * Segmented asset whose fragments are rows in the fragment table under this asset's uuid. segments
 * holds at most batchCapacity of them loaded for download.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    // maximum number of segments held in the download cache at once
    public static final int batchCapacity = DownloadSpec.getDefault().getQueueLimit();

    public String baseManifestUrl;
    public String baseUrl;
    public boolean drmProtected;
    public boolean unsupportedDrm;
    public boolean hasAllLicenses;
    public String drmSchemeId;

    // database stored fields for this asset
    public boolean complete = true;
    public String contentId = "";
    public byte[] compressedManifest = null;
    public long bitrate = 0L;
    public long audioBitrate = 0L;
    public String resolution = null;
    public long targetDuration = 0L;
    public long summedDuration = -1L;
    public int width = -1;
    public int height = -1;

    public List<SegmentRecord> segments = null;        // list of HLS segments that will be downloaded

    public SegmentSizeStats sizeStats = new SegmentSizeStats();
    public String contentType2;
    public String assetKey;
    public SegmentedFileState state2;
    public PlaybackTimer clock;

    public static class FragDescriptor {
        public String url;
        public long duration;
        public boolean encrypted;
        public String encMethod;
        public String encData;
        public String rawTag;
        public String rawData;
        public int type;
        public String fileSubtype;
        public String keyUrl;
        public int rawParent;
        public int rawId;
        public boolean raw = false;
        public boolean skipDownload = false;
        public int retryCount = 0;
        public int priority = 0;
        public long length = -1L;
        public int sequence = 0;

        private FragDescriptor() {}
    }

    public static final class SegmentedFileState {
        public int completedCount = 0;
        public int downloadCount = 0;
        public AtomicInteger completedCount2 = new AtomicInteger(0);
        public AtomicInteger errorCount = new AtomicInteger(0);
        public AtomicInteger errorCount2 = new AtomicInteger(0);
        public CommonUtil.AtomicDouble bytesDownloaded = new CommonUtil.AtomicDouble();
        public CommonUtil.AtomicDouble bytesTotal = new CommonUtil.AtomicDouble();
    }

    public static final class ExistingSegmentState {
        public double expectedSize;
        public double currentSize;
        public String filePath;
        public int errorType;
        public int httpStatusCode;
        public double contentLength;
        public String mimeType;
    }

    @Override
    public boolean validateSegments(Context context, SegmentRecord file) {
        if (file.isEncrypted2()) {
            file.setDownloaded(false);
            if (file.getState() == 2) {
                state2.errorCount.getAndIncrement();
            }
        }
        return file.delete(context, false);
    }

    @Override
    public int getSegmentLimit() {
        return width;
    }

    @Override
    public long getSegmentDuration() {
        return audioBitrate;
    }

    /**
     * Reads one asset row, and state2 must already be set. Integer flag columns count as true only
     * when exactly 1.
     */
    public void loadFromCursor(Cursor data) {
        setAssetId(data.getString(data.getColumnIndex("assetId")));
        setCurrentSize(data.getLong(data.getColumnIndex("currentSize")));
        setExpectedSize(data.getLong(data.getColumnIndex("expectedSize")));
        setContentLength(data.getLong(data.getColumnIndex("contentLength")));
        description = data.getString(data.getColumnIndex("description"));
        assetUrl = data.getString(data.getColumnIndex("assetUrl"));
        setRetryCount((int)data.getLong(data.getColumnIndex("errorType")));
        setManifestUrl(data.getString(data.getColumnIndex("filePath")));
        setUuid(data.getString(data.getColumnIndex("uuid")));
        setPaused(data.getShort(data.getColumnIndex("pending")) == 1);
        setIdentifierType(data.getInt(data.getColumnIndex("_id")));
        setExpiryTime(data.getLong(data.getColumnIndex("completeTime")));
        setClientAuthority(data.getString(data.getColumnIndex("clientAuthority")));
        assetKey = data.getString(data.getColumnIndex("hlsVersion"));
        contentType2 = data.getString(data.getColumnIndex("playlistType"));
        state2.completedCount = data.getInt(data.getColumnIndex("hlsFragmentCount"));
        state2.downloadCount = data.getInt(data.getColumnIndex("hlsVideoFragmentCount"));
        errorThreshold = data.getInt(data.getColumnIndex("hlsRetryCount"));
        state2.completedCount2.set(data.getInt(data.getColumnIndex("hlsFragmentCompletedCount")));
        state2.errorCount.set(data.getInt(data.getColumnIndex("hlsVideoFragmentCompletedCount")));
        bitrate = data.getLong(data.getColumnIndex("bitrate"));
        audioBitrate = data.getLong(data.getColumnIndex("audio_bitrate"));
        resolution = data.getString(data.getColumnIndex("resolution"));
        targetDuration = data.getLong(data.getColumnIndex("targetDuration"));
        summedDuration = data.getLong(data.getColumnIndex("durationSeconds"));

        try
        {
            // The manifest column is read as a blob first. Gzipped bytes are kept compressed, and
            // anything else is re-read as text into contentId. A failure here is logged, and the
            // remaining columns still load.
            byte[] manifest = data.getBlob(data.getColumnIndex("manifest_string"));
            if (isGzipped(manifest))
            {
                compressedManifest = manifest;
            }
            else
            {
                contentId = data.getString(data.getColumnIndex("manifest_string"));
            }
        }catch(Exception e)
        {
            CnCLogger logger = CnCLogger.Log;
            if (logger.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                logger.error("Could not recover manifest in asset refresh");
            }
        }
        complete = data.getInt(data.getColumnIndex("hlsdownloadEncryptionKeys"))==1;
        setQuality(data.getInt(data.getColumnIndex("contentState")));
        setSize(data.getLong(data.getColumnIndex("errorCount")));
        setFileSize(data.getLong(data.getColumnIndex("startWindow")));
        setDeleteAfter(data.getLong(data.getColumnIndex("endWindow")));
        setLastWatched(data.getLong(data.getColumnIndex("eap")));
        setLastUpdate(data.getLong(data.getColumnIndex("ead")));
        setDownloadedBytes(data.getLong(data.getColumnIndex("firstPlayTime")));
        headers = data.getString(data.getColumnIndex("customHeaders"));
        setType(data.getInt(data.getColumnIndex("httpStatusCode")));
        setTag(data.getString(data.getColumnIndex("feedUuid")));
        setForced(data.getInt(data.getColumnIndex("autoCreated")) == 1);
        setPaused2(data.getInt(data.getColumnIndex("subscribed")) == 1);
        errorThreshold = data.getInt(data.getColumnIndex("hlsRetryCount"));
        baseUrl = data.getString(data.getColumnIndex("hlsCodecs"));
        width = data.getInt(data.getColumnIndex("width"));
        height = data.getInt(data.getColumnIndex("height"));
        state2.errorCount2.set(data.getInt(data.getColumnIndex("segmentErrorCount")));
        errorCode = data.getInt(data.getColumnIndex("downloadPermissionCode"));
        retryLimit = data.getInt(data.getColumnIndex("assetDownloadLimit"));
        setAdSupport(data.getInt(data.getColumnIndex("adSupport")));
        drmProtected = data.getInt(data.getColumnIndex("protected"))==1;
        unsupportedDrm = data.getInt(data.getColumnIndex("unsupportedProtection"))==1;
        drmSchemeId = data.getString(data.getColumnIndex("protectionUuid"));
        hasAllLicenses = data.getInt(data.getColumnIndex("hasAllLicenses"))==1;
        permission = (IAssetPermission) Common.Serializer.deserialize(data.getString(data.getColumnIndex("downloadPermissionResponse")));
        wifiOnly = data.getInt(data.getColumnIndex("fastplay"))==1;
        fastPlayReady = data.getInt(data.getColumnIndex("fastPlayReady"))==1;
        deletable = data.getInt(data.getColumnIndex("addedToQueue")) == 1;
    }

    @Override
    public void readFromParcel(Parcel data) {
        super.readFromParcel(data);
        baseManifestUrl = readNullableString(data);
        state2.completedCount = data.readInt();
        state2.downloadCount = data.readInt();
        state2.completedCount2.set(data.readInt());
        state2.errorCount.set(data.readInt());
        bitrate = data.readLong();
        audioBitrate = data.readLong();
        resolution = readNullableString(data);
        // The length read here sizes the array. Parcel.readByteArray throws if its own stored
        // length differs.
        int arrayCapacity = data.readInt();
        compressedManifest = new byte[arrayCapacity];
        data.readByteArray(compressedManifest);
        targetDuration  = data.readLong();
        complete = data.readInt() == 1;
        assetKey = readNullableString(data);
        contentType2 = readNullableString(data);
        baseUrl = readNullableString(data);
        width = data.readInt();
        height = data.readInt();
        drmProtected = data.readInt()==1;
        unsupportedDrm = data.readInt()==1;
        hasAllLicenses = data.readInt()==1;
        drmSchemeId = readNullableString(data);
        summedDuration = data.readLong();
        state2.errorCount2.set(data.readInt());
    }

    /**
     * Writes pending fast-play fragments: new ones are appended and existing ones are updated.
     * Each list is cleared once it has been written.
     *
     * @param bufferDescriptors  new fragments to add
     * @param updateDescriptors  fragments already in the queue which need updating
     * @param progressCallback   passed on when adding new fragments
     * @throws AssetCreationFailedException  if records were not saved successfully
     */
    public final void flushFastPlay(List<FragDescriptor> bufferDescriptors, List<FragDescriptor> updateDescriptors, IEngVSegmentedFile.SegmentCallback progressCallback) throws AssetCreationFailedException {

        // New fragments are added before updates, and a failed add throws before the update list
        // is touched. A list is cleared only when every entry was written, so a caller catching
        // the exception still holds the failed list and any list after it.
        if ( bufferDescriptors.size() > 0) {
            // add the new fragments
            if((appendFragments(bufferDescriptors, false, progressCallback))!=bufferDescriptors.size()) {
                throw new AssetCreationFailedException(getUniqueKey(), "Could not add fastplay fragments to asset");
            } else {
                bufferDescriptors.clear();
            }
        }

        if ( updateDescriptors.size() > 0) {
            // update the existing fragments
            if((updateFragmentRecords(updateDescriptors))!=updateDescriptors.size()) {
                throw new AssetCreationFailedException(getUniqueKey(), "Could not update fastplay assets on asset");
            } else {
                updateDescriptors.clear();
            }
        }
    }

    @Override
    public void setRetryLimit(int value) {
        state2.errorCount.set(value);
    }

    public final void refreshDownloadCursor(Context context, Set<Integer> existing) {
        if(context==null) {
            throw new IllegalArgumentException("Invalid Context");
        }
        ContentResolver resolver = context.getContentResolver();
        boolean safetyMode = false;
        int loopNo = 0;
        // the download cache is expected to be empty here
        if (segments.size() > 0) {
            CnCLogger logger = CnCLogger.Log;
            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                logger.debug("ERROR ERROR ERROR Download Cache should be empty!!!!!!!!!! ");
            }
        }
        Cursor c = null;
        try {
            while (!safetyMode) {
                // Each pass starts from an empty cache, so only the rows from the last pass
                // remain.
                segments.clear();
                // The window grows by batchCapacity on every pass: one batch on the first pass,
                // two on the second, up to eight. The fixed errorType, segIndx, _id order keeps
                // earlier rows at the front, so each pass re-reads them and skips those already in
                // existing.
                String sortOrder = "errorType ASC, segIndx ASC, _id ASC LIMIT 0, " + batchCapacity * (++loopNo);
                // These rows never enter the download cache: raw rows, rows written with fastplay
                // 2 by a non-update populateFastPlay, rows marked errorType 10 by
                // buildContentValues, and rows without pending=1.
                String selection = "isRaw=0 AND fastplay!=2 AND errorType<>10 AND pending=1";

                Uri myUri = Uri.parse(FragmentColumns.getContentUri(getIdentifier()) + "/parent/" + uuid);
                c = resolver.query(myUri, null, selection, null, sortOrder);
                int rejects = 0;

                if (c != null && c.moveToFirst()) {
                    safetyMode = true;
                    int col = c.getColumnIndex("_id");
                    do {
                        int id = c.getInt(col);
                        if (existing.contains(id)) {
                            ++rejects;
                            CnCLogger logger = CnCLogger.Log;
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                                logger.verbose("segment : " + id + " for [" + uuid + "] already loaded!! discarding...");
                            }
                        } else {
                            VirtuosoFileSegment descriptor = new VirtuosoFileSegment(c, this);
                            segments.add(descriptor);
                        }
                    } while (c.moveToNext() && segments.size() < batchCapacity);

                    // Equality means the cursor ran out without adding anything. A filled cache
                    // always leaves rejects below the row count.
                    if (rejects == c.getCount()) {
                        // careful, unless we hit the threshold for opening a new cursor, we may not have received any segments
                        // even when there may be some left to download. this is because we discard rows which are already in
                        // the download queue
                        if (loopNo < 8) {
                            c.close();
                            // set to false to loop around
                            safetyMode = false;
                        }
                    }
                    CnCLogger logger = CnCLogger.Log;
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        logger.debug("Reject count / returned on download cursor: " + rejects + " / " + segments.size());
                    }
                }
                else {
                    // break out of the loop if there were no fragments in the database
                    safetyMode = true;
                }
            }
        } catch (Exception e) {
            CnCLogger logger = CnCLogger.Log;
            if (logger.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                logger.error("problem refreshCursor for [" + uuid + "]", e);
            }
        }
        finally
        {
            // Closes the cursor of the final pass. Cursors of repeated passes were closed before
            // the next query.
            if(c!=null && !c.isClosed())
            c.close();
        }
    }

    /**
     * Builds the row for one fragment. existing may be null for a fragment with no prior download
     * state.
     */
    public final ContentValues buildContentValues(FragDescriptor fragment, ExistingSegmentState existing, Context context, ContentResolver r) {
        ContentValues cv = createFragmentValues(fragment.url);

        cv.put("duration", fragment.duration);
        cv.put("enc_fragment", fragment.encrypted ? 1 : 0);
        cv.put("enc_data", fragment.encData);
        cv.put("enc_method", fragment.encMethod);

        cv.put("isRaw", fragment.raw ? 1 : 0);
        cv.put("rawTag", fragment.rawTag);
        cv.put("rawData", fragment.rawData);
        cv.put("fileType", fragment.type);
        cv.put("fileSubtype", fragment.fileSubtype);
        cv.put("rawAttribs", fragment.keyUrl);
        cv.put("rawParent", fragment.rawParent);
        cv.put("rawId", fragment.rawId);

        cv.put("containsAd", 2);
        // populateFastPlay fills retryCount with the fast-play value and priority with the variant
        // bandwidth. They are stored in the fastplay and fpBitRate columns.
        cv.put("fastplay", fragment.retryCount);
        cv.put("fpBitRate", fragment.priority);

        // Raw rows are stored with pending=0, which keeps them out of the pending=1 download
        // query.
        if(fragment.raw)
        {
            cv.put("pending", 0);
        }
        // A type 7 row flagged skipDownload is stored as errorType 10, which keeps it out of the
        // download cursor. Its creation and completion times are both stamped with the clock's
        // current duration.
        if (fragment.type == 7 && fragment.skipDownload) {
            cv.put("errorType", 10);
            long t = clock.getDuration();
            cv.put("creationTime", t);
            cv.put("completeTime", t);
        }
        // This runs last, so the saved state of an existing segment overrides the errorType 10 set
        // above, including its own errorType.
        if(existing!=null) {
            cv.put("expectedSize", existing.expectedSize);
            cv.put("currentSize", existing.currentSize);
            cv.put("filePath", existing.filePath);
            cv.put("errorType", existing.errorType);
            cv.put("httpStatusCode", existing.httpStatusCode);
            cv.put("contentLength", existing.contentLength);
            cv.put("mimeType", existing.mimeType);
        }
        return cv;
    }

    // resolves a relative url against the given base; absolute (http) urls are returned as they are
    public final String resolveUrl(String url, String base) {
        // A null url, or one starting with "http" (which also covers "https"), is returned
        // unchanged. Otherwise one "/" is inserted only when neither side has one: base "media"
        // with "seg1.ts" or "/seg1.ts" gives "media/seg1.ts". base must be non-null for relative
        // urls.
        return url != null && !url.startsWith("http") ? (!url.startsWith("/") && !base.endsWith("/") ? base + "/" : base) + url : url;
    }

    @Override
    public List<AncillaryFile> getAncillaryFiles(Context context, String tag) {
        List<AncillaryFile> list = new ArrayList<>();
        // tag is matched as a substring of rawTag, and any % or _ in it acts as a LIKE wildcard.
        for (ISegment segment : queryAllSegments(context, "fileType=9 AND rawTag LIKE ?", new String[]{"%" + tag + "%"})) {
            try {
                list.add(new AncillaryFile(new URL(segment.getRemoteUrl()), ((VirtuosoFileSegment) segment).fileSubtype,
                        ((VirtuosoFileSegment) segment).rawTag.split(","), segment.getFilePath()));
            } catch (MalformedURLException e) {
                // A segment whose remote URL cannot be parsed is skipped.
                e.printStackTrace();
            }
        }
        // Returns null rather than an empty list when nothing matched.
        return list.size() <= 0 ? null : list;
    }

    @Override
    public void setTargetDuration(double d) {
        downloadedSize.set(d);
    }

    @Override
    public long getLastModified() {
        return summedDuration;
    }

    @Override
    public int getCompletedSegments() {
        return state2.errorCount2.incrementAndGet();
    }

    @Override
    public SegmentIterator getSegmentsPage(Context context, int startId, boolean useCase) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid Context");
        }
        // startId is matched against rawParent. useCase picks raw (isRaw=1) or non-raw rows.
        String selection = "rawParent=? AND isRaw" + (useCase ? " =1" : "=0");
        String args[] = {"" + startId};

        return new SegmentQueryResult(this, context, getIdentifier(), selection, args);
    }

    @Override
    public boolean saveSegments(SegmentRecord s, Context context) {
        s.setLocalPath(this.getUniqueKey());
        ContentValues values = s.toContentValues(false);
        values.putAll(s.toContentValues(true));
        values.put("parentUuid", s.getParentUuid());
        values.put("duration", s.getFileSize());
        values.put("enc_fragment", s.isEncryptedFragment());
        values.put("enc_data", s.getEncryptionData());
        values.put("enc_method", s.getEncryptionKey());

        values.put("isRaw", s.isReady());
        values.put("rawTag", s.getLocalPath());
        values.put("rawData", s.getRawData());
        values.put("rawAttribs", s.getAssetId());
        values.put("rawId", s.getIndex2());
        values.put("rawParent", s.getRetryCount());
        ContentResolver r = context.getContentResolver();
        int row = 0;
        try {
            // A record id of 0 or more updates that row, and a negative id inserts a new one.
            if (s.getRecordId() >= 0) {
                row = r.update(ContentUris.withAppendedId(FragmentColumns.getContentUri(getIdentifier()), s.getRecordId()), values, null, null);
                CnCLogger logger = CnCLogger.Log;
                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    logger.info("updated records " + row);
                }
            } else {
                Uri result = r.insert(FragmentColumns.getContentUri(getIdentifier()), values);
                if (result != null)
                    row = 1;
            }
        } catch (Exception e) {
            CnCLogger logger = CnCLogger.Log;
            if (logger.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                logger.error("failed updating fragment", e);
            }
        }
        // Counters move only when a row was written. A failed write is logged and returns false.
        if (row > 0) {
            state2.completedCount++;
            if (s.getState() == 2) {
                state2.downloadCount++;
            }
        }

        return (row > 0);
    }

    @Override
    public void resetSegments() {
        List<SegmentRecord> segments = this.segments;
        if (segments != null) {
            segments.clear();
            // After this, segments is null, and refreshDownloadCursor and updateSegmentCounts need
            // it reassigned.
            this.segments = null;
        }
    }

    public final void sendLicenseUpdate(Context context, boolean didFail) {
        Bundle extras = new Bundle();
        // The asset itself travels in the broadcast as a Parcelable under "notification_file".
        extras.putParcelable("notification_file", this);
        extras.putBoolean("did_fail", didFail);
        CommonUtil.BroadcastUtil.sendBroadcastInContext(getIdentifier() + ".virtuoso.intent.action.ASSET_LICENSE_UPDATE", extras, context, VirtuosoContentBox.ClientMessageReceiver.class);
    }

    @Override
    public synchronized void updateSegmentCounts(int fragmentCount, int videoFragmentCount) {
        CnCLogger logger = CnCLogger.Log;
        if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            logger.debug("Updating total segment counts in downloader for asset " + assetId + " from " + state2.completedCount + ", "
                    + state2.downloadCount + " to " + fragmentCount + ", " + videoFragmentCount);
        }
        SegmentedFileState state = state2;
        state.completedCount = fragmentCount;
        state.downloadCount = videoFragmentCount;
        // Clears the loaded batch along with setting the new totals, so segments must be non-null.
        segments.clear();
    }

    @Override
    public void populateFastPlay(Manifest manifest, int index, boolean update, IEngVSegmentedFile.SegmentCallback progressCallback)
            throws AssetCreationFailedException {
        CnCLogger logger = CnCLogger.Log;
        if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            logger.debug("AssetUuid: " + getUniqueKey().toString() + " populate HLS fastplay");
        }
        PlaylistInfo playlist = (PlaylistInfo) manifest;
        URL playlistUrl = playlist.url;
        String base;
        if (playlistUrl != null) {
            String urlString = playlistUrl.toString();
            // base is the playlist URL up to, but not including, its last "/", so relative segment
            // urls resolve beside the playlist. A null URL leaves base empty.
            base = urlString.substring(0, urlString.lastIndexOf("/"));
            String content = playlist.getContent();
            if (!TextUtils.isEmpty(content)) {
                // keep a local copy of the fast-play playlist
                String fileName = ("fp" + playlist.url.getPath()).replaceAll("/", "_");
                File file = new File(getManifestUrl() + fileName);
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    t sink = Okio.buffer(Okio.sink(file)).writeUtf8(content);
                    sink.flush();
                    sink.close();
                    saveFastPlayFragment(playlist, fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            base = "";
        }
        List<FragDescriptor> list = parseManifestFragments(playlist, base, index);
        Object info = playlist.getStreamInfo();
        // Bandwidth is 0 when the stream info is not a VariantInfo.
        int bandwidth = info instanceof VariantInfo ? ((VariantInfo) info).getBandwidth() : 0;
        // This value becomes each fragment's fastplay column. It is 1 when updating existing rows
        // and 2 for new rows, which refreshDownloadCursor then skips.
        int fastPlayValue = update ? 1 : 2;
        boolean hasKey = false;
        for (FragDescriptor descriptor : list) {
            descriptor.retryCount = fastPlayValue;
            descriptor.priority = bandwidth;
            if (descriptor.type == 7) {
                hasKey = true;
            }
        }
        CnCLogger logger1 = CnCLogger.Log;
        if (logger1.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            logger1.debug("AssetUuid" + getUniqueKey().toString() + " FastPlay: ");
        }
        if (update) {
            if (updateFragmentRecords(list) != list.size()) {
                throw new AssetCreationFailedException(getUniqueKey(), "Could not update fastplay assets on asset");
            }
        } else if (appendFragments(list, false, progressCallback) != list.size()) {
            throw new AssetCreationFailedException(getUniqueKey(), "Could not add fastplay fragments to asset");
        }
        // The DRM refresh is scheduled only after every fragment was written, since a count
        // mismatch throws first.
        if (hasKey) {
            DrmRefreshWorker.schedule(CommonUtil.getAppContext(), getUniqueKey());
        }
    }

    // parses a "WIDTHxHEIGHT" resolution string
    public void setResolution(String resolution) {
        if (!TextUtils.isEmpty(resolution)) {
            String[] parts = resolution.split("x");
            // Only an exact two-part split is applied, e.g. "1280x720" sets width 1280 and height
            // 720. An uppercase "X" or extra parts leave the fields as they were, and non-numeric
            // parts throw NumberFormatException.
            if (parts.length == 2) {
                width = Integer.parseInt(parts[0]);
                height = Integer.parseInt(parts[1]);
                this.resolution = resolution;
            }
            // The log line runs even when the string was not applied.
            CnCLogger logger = CnCLogger.Log;
            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                logger.debug("updated HLS asset resolution " + width + "x" + height);
            }
        }
    }

    public final Object estimateExpectedSize(PlaylistInfo playlist, ManifestParserBase.ParseResult result) {
        Object info = playlist.getStreamInfo();
        // The variant's resolution is used only when the playlist gives none.
        if (TextUtils.isEmpty(playlist.getResolution()) && info != null && info instanceof VariantInfo) {
            setResolution(((VariantInfo) info).getResolution());
        }
        long bitrate = this.bitrate;
        // A bitrate of 2147483647 (Integer.MAX_VALUE) falls back to 51200 bytes per second.
        // Otherwise bits per second become bytes, e.g. 800000 gives 100000.
        long bytesPerSecond = bitrate == 2147483647L ? 51200L : bitrate / 8L;
        // Only type 2 playlists get a duration-based estimate. For other types, the current
        // expectedSize is only scaled by 1.2 below.
        if (playlist.getType() == 2) {
            // Example: 600 seconds at 100000 bytes per second gives 60,000,000. A type 3 rendition
            // adds 600 * 64000 = 38,400,000, and each type 4 or 5 rendition adds 600 * 1024 =
            // 614,400.
            expectedSize = this.summedDuration * bytesPerSecond;
            List<Rendition> renditions = result.renditions;
            if (renditions != null && renditions.size() > 0) {
                for (Rendition rendition : result.renditions) {
                    if (rendition.getType() == 4 || rendition.getType() == 5) {
                        expectedSize = expectedSize + this.summedDuration * 1024L;
                    } else if (rendition.getType() == 3) {
                        expectedSize = expectedSize + this.summedDuration * 64000L;
                    }
                }
            }
        }
        // Adds a 20% margin, so the example's 98,400,000 becomes 118,080,000.
        expectedSize *= 1.2;
        return info;
    }

    public List<ISegment> getKeySegments(Context context) {
        return querySegments2(context, "7", null);
    }
}
