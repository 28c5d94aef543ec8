package com.briridor.virtuososdk.interfaces.toolkit;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import app.client.ClientBuilder;
import media.hls.playlist.MediaKey;
import media.hls.playlist.PlaylistNode;
import app.download.api.SegmentRecord;
import app.download.api.ItemIterator;
import app.download.api.SegmentIterator;
import app.download.api.PlaybackTimer;
import app.download.deletion.AssetInfo;
import app.download.deletion.DeletionTag;
import app.asset.manifest.ManifestParserBase;
import app.asset.manifest.PlaylistInfo;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import app.asset.manifest.AssetInfoWrapper;
import app.asset.manifest.MediaRendition;
import media.hls.playlist.VariantInfo;
import app.asset.manifest.VariantStream;
import app.asset.storage.AssetFileHelper;
import app.backplane.store.FragmentColumns;
import app.backplane.store.ManifestContract;
import app.dash.manifest.AdaptationSet;
import app.dash.manifest.Initialization;
import app.dash.manifest.MediaPresentationDescription;
import app.dash.manifest.Period;
import app.dash.manifest.Representation2;
import app.dash.manifest.Representation;
import app.dash.manifest.SegmentUrl;
import app.download.api.AssetRecord;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.cleanup.PermissionChecker;
import app.download.markers.DownloadMarker;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.drm.KeyFetcher;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import download.engine.DownloadSpec;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import media.stream.smooth.manifest.model.Chunk;
import media.stream.smooth.manifest.model.ProtectionInfo;
import media.stream.smooth.manifest.model.QualityLevel;
import media.stream.smooth.manifest.model.SmoothManifest;
import media.stream.smooth.manifest.model.StreamIndex;
import okio.BufferedSink;
import okio.Okio;
import app.dash.util.UrlUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.mp4.FragmentedMp4Extractor;
import app.backplane.store.AssetColumns;

/**
 * A segmented download: a set of media fragment files that are downloaded and managed together.
 *
 * Segmented asset whose fragments are rows in the fragment table under this asset's uuid. segments
 * holds at most batchCapacity of them loaded for download.
 *
 * Segmented download asset. The DRM fields are set as a side effect of downloadSegmentRange when a
 * representation or adaptation set is encrypted.
 *
 * A segmented asset in the internal model.
 *
 * Segments copy references to state2, downloadedSize and clock when built. Replacing these objects
 * later does not reach existing segments, while updating them in place does.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{

    /**
     * Describes one flattened manifest element or media segment.
     * One fragment record to be added or updated. Type 6 marks an initialization segment and type
     * 7 a DRM license entry. Other types copy the adaptation set type. The private constructor
     * means only this class builds them.
     */
    public static class FragDescriptor
    {
        /**
         * Tag of a raw manifest element: the HLS node title, the DASH element name, or for
         * ancillary files the comma-joined tags that getAncillaryFiles later matches with LIKE.
         */
        public String rawTag;
        /**
         * Position of a raw DASH element in the overall insertion order (frags.size() plus rows
         * already flushed), so child rows can point at it through rawParent; license entries use
         * -1.
         */
        public int rawId;
        /**
         * rawId of the enclosing DASH element. buildFragmentValues stores -1 instead for type 7
         * rows. For a type 7 row that is not encrypted2, it also copies this value into errorType,
         * and the license entries built here leave it at 0.
         */
        public int rawParent;
        /**
         * A raw entry is skipped by updateFragmentRecords unless its type is 7.
         */
        // Entries that are neither matched against existing records nor counted as fragments
        public boolean raw = false;
        /**
         * Remote URL after resolution. For type 7 entries it holds the pssh text or the license
         * init URL. addSegmentDescriptors may replace it in place with the URL the callback
         * resolves.
         */
        public String url;

        /**
         * Milliseconds. parseManifestFragments multiplies the playlist seconds by 1000 and
         * truncates, so 6.006 s becomes 6006.
         */
        public long duration;
        /**
         * For type 7 rows, true makes buildFragmentValues and buildContentValues write the row as
         * already complete (errorType 10) with both timestamps. Every producer in this class sets
         * it to false.
         */
        public boolean encrypted2 = false;

        /**
         * Stored in the fileType column. Type 2 is counted as video in the counters. DASH copies
         * the adaptation set type (2, 3 audio, 5 text), and ancillary files use 9.
         */
        public int type;
        /**
         * Written to enc_fragment. HLS key descriptors set it, and updateFragmentRecords then
         * matches those rows by enc_data instead of isRaw.
         */
        public boolean encrypted;
        public String rawData;
        /**
         * The IV for HLS key descriptors. For raw DASH elements it holds the element content.
         */
        public String encData;
        /**
         * Stored in the fastplay column. It is 0 for normal rows; the fast-play paths use 1 for
         * rows updated in place and 2 for extra fast-play rows, which the normal segment queries
         * exclude.
         */
        public int retryCount = 0;
        /**
         * Stored in fpBitRate. This is the bandwidth of the variant or quality level the fast-play
         * row belongs to.
         */
        public int priority = 0;
        public String encMethod;
        /**
         * -1 means unknown. Only a positive value reaches the expectedSize column, and
         * buildFragmentValues writes it only when retryCount is non-zero.
         */
        public long byteLength = -1;
        /**
         * The playlist name for HLS. For DASH it is a subfolder spec holding the
         * TEMPLATED_CNC_SUBFOLDER marker, which buildSubfolderPath later turns into a path.
         */
        public String fileSubtype;
        /**
         * Written to the rawAttribs column. DASH descriptors store the element's schemeIdUri here.
         */
        public String keyUrl;
        /**
         * Written to segIndx, which is the first sort key of the download and paged queries, so it
         * decides download order. Values are the HLS media index or the DASH per-type counters.
         */
        public int flags = 0;

        private FragDescriptor() {}
    }

    /**
     * Holds the fragment counters and sizes of the segmented file.
     * Counters shared by the file's segments. Only the AtomicInteger and AtomicDouble fields
     * update atomically; downloadCount and completedCount are plain ints.
     */
    public static final class SegmentedFileState
    {
        /**
         * Total type 2 fragments. It is persisted as hlsVideoFragmentCount and returned by
         * getSegmentCount2.
         */
        public int downloadCount = 0;

        /**
         * Total non-raw fragments, persisted as hlsFragmentCount. getAverageProgress divides by
         * it, and estimateSize reads it through getQualityLevel as the fragment ratio's
         * denominator.
         */
        public int completedCount = 0;
        /**
         * Fragments finished downloading. VirtuosoFileSegment.flush increments it. It is persisted
         * as hlsFragmentCompletedCount and read through getVariantCount and getCompleteCount.
         */
        public AtomicInteger completedCount2 = new AtomicInteger(0);

        /**
         * Persisted as hlsVideoFragmentCompletedCount. validateSegments increments it for type 2
         * records, linkSegments adds reused video rows, and setRetryLimit and refreshSegments
         * overwrite it.
         */
        public AtomicInteger errorCount = new AtomicInteger(0);
        /**
         * Persisted as segmentErrorCount. getCompletedSegments increments it, clearSegments zeroes
         * it, and getFirstSegmentIndex reads it.
         */
        public AtomicInteger errorCount2 = new AtomicInteger(0);

        /**
         * Cached weight of one fragment (1 / completedCount), set once by getAverageProgress and
         * reset to 0 so it is derived again.
         */
        public CommonUtil.AtomicDouble bytesDownloaded = new CommonUtil.AtomicDouble();
        /**
         * Cached result of getSegmentProgress. Once positive, it is returned without being derived
         * again.
         */
        public CommonUtil.AtomicDouble bytesTotal = new CommonUtil.AtomicDouble();
    }

    /**
     * Information on an already downloaded segment.
     */
    public static final class ExistingSegmentState {
        /**
         * Mirrors the fragment columns read by loadExistingSegments. buildContentValues copies
         * them back unchanged when the same URL reappears, so a relinked manifest keeps earlier
         * download progress.
         */
        public double currentSize;
        public double expectedSize;
        public String filePath;
        public int errorType;
        public int httpStatusCode;
        public double contentLength;
        public String mimeType;
    }

    /**
     * Mutable int box. checkIntegrity's anonymous FetchCallback counts fetched licenses through
     * it, because a captured local int could not be changed there.
     */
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
         * Returns the value before incrementing. The wrapper lets the anonymous callback change a
         * count that a local int could not.
         */
        public static int getAndIncrement(IntWrapper wrapper)
        {
            final int ret = wrapper.value;
            wrapper.value++;
            return ret;
        }
    }

    // maximum number of segments held in the download cache at once
    public static final int batchCapacity = DownloadSpec.getDefault().getQueueLimit();
    /**
     * Local folder for this asset's manifest files. getManifestUrl adds a trailing slash to it. It
     * is set by setManifestUrl, which loadFromCursor and processResponse call.
     */
    public String baseManifestUrl;
    /**
     * Server scheme passed to the populate methods. It is persisted as hlsCodecs and returned by
     * getBaseDirectory.
     */
    public String baseUrl;
    /**
     * Set whenever a manifest entry carries a key or content protection. isLive returns it, and
     * checkIntegrity and isSegmentsDownloaded look for licenses only when it is set.
     */
    public boolean drmProtected;
    /**
     * Set when an HLS key declares a key format other than the one matched as Widevine; no license
     * entry is made for such keys.
     */
    public boolean hasOtherKeyFormat;
    public boolean manifestParsed;
    /**
     * Once set, isPlayable and isSegmentsDownloaded return false. License failures and
     * non-Widevine DASH protection set it.
     */
    public boolean unsupportedDrm;
    /**
     * Cached result of the license check: when true, checkIntegrity returns at once. hasSegments
     * clears it to force a full refetch.
     */
    public boolean hasAllLicenses;
    /**
     * The UUID string of the DRM scheme found in the manifest, returned by getLicenseUrl.
     */
    public String drmSchemeId;
    /**
     * Returned by isSegmented and persisted as hlsdownloadEncryptionKeys. The toolkit constructor
     * leaves it true, and the id and url constructor sets it false.
     */
    public boolean complete = true;
    /**
     * Holds the manifest text. getManifestUrl2 returns it first, and only when it is empty does
     * that method decompress compressedManifest into it.
     */
    public String contentId = "";
    /**
     * Compressed copy of the main manifest.
     */
    public byte[] compressedManifest = null;
    public long bitrate = 0L;                // Maximum video bitrate
    /**
     * Returned by getSegmentDuration and persisted as audio_bitrate. The Smooth path overwrites it
     * with the level it selects.
     */
    public long audioBitrate = 0L;
    /**
     * Text in "WIDTHxHEIGHT" form, kept in step with width and height by setResolution and
     * setSegmentWindow.
     */
    public String resolution = null;
    /**
     * Returned by getStartOffset and persisted as targetDuration. The HLS paths take it from the
     * playlist's getBitrate value.
     */
    public long targetDuration = 0L;
    /**
     * -1 until computed, then seconds. The HLS path sums video segment durations, DASH divides
     * milliseconds by 1000, and Smooth divides by the manifest offset. estimateExpectedSize
     * multiplies it.
     */
    public long summedDuration = -1L;
    /**
     * -1 until known. getSegmentLimit returns width and getFailedSegmentCount returns height.
     */
    public int width = -1;
    public int height = -1;
    /**
     * Null until the first download request or refreshSegments. After that it holds up to
     * batchCapacity loaded rows, and getSegmentsForDownload hands them out from the front.
     */
    public List<SegmentRecord> segments = null;        // list of HLS segments that will be downloaded
    /**
     * Estimator used by flushSegments to update expectedSize from per-type statistics in the
     * database.
     */
    public SegmentSizeStats sizeStats = new SegmentSizeStats();
    /**
     * Filled once by loadExistingSegments and keyed by remote URL. Null means not loaded yet or
     * the last load failed.
     */
    public HashMap<String, ExistingSegmentState> existingSegments = null;
    /**
     * "VOD" by default. It is returned by getSegmentPath and persisted as playlistType, and
     * replaceUrl overwrites it.
     */
    public String contentType2;
    /**
     * Returned by getKeyId and persisted as hlsVersion. The constructors set "3", "2" or the
     * caller's value.
     */
    public String assetKey;
    public SegmentedFileState state2;
    /**
     * Its getDuration value is the timestamp written into creationTime and completeTime for
     * license, submanifest and completed fragment rows.
     */
    public PlaybackTimer clock;

    public String manifestContent;
    public String lastErrorMessage = "";
    public long endTime = 0L;
    public String subfolder = null;
    public long lastUpdateTime = 0L;
    public CommonUtil.AtomicDouble currentProgress = new CommonUtil.AtomicDouble(0.0);

	/**
	 * Uses toolkit type 4, which getSegmentCount reports as 6.
	 */
	public VirtuosoSegmentedFile () {
        this(4);
	}

    /**
     * expectedSize starts at 0, estimatedSize at -1 and downloadedSize at 0. Each instance gets
     * its own counters and clock, which segments built later will share.
     */
    public VirtuosoSegmentedFile (int toolkitType) {
        super(4, toolkitType);
        expectedSize = 0.0;
        estimatedSize = -1.0;
        downloadedSize.set(0.0);
        contentType2 = "VOD";
        assetKey = "3";
        state2 = new SegmentedFileState();
        clock = new ClientBuilder().build();
    }

    /**
     * subContentType is read first because the delegated constructor needs the toolkit type.
     * state2 is rebuilt before loadFromCursor writes the stored counters into it.
     */
    public VirtuosoSegmentedFile(Cursor cursor)  {
        this(cursor.getInt(cursor.getColumnIndex("subContentType")));
        state2 = new SegmentedFileState();
        loadFromCursor(cursor);
    }

    /**
     * Only the implicit superclass constructor runs here. Fields set by the other constructors
     * therefore come from the parcel, and state2 must exist before readFromParcel writes the
     * counters.
     */
    public VirtuosoSegmentedFile(Parcel in)  {
        state2 = new SegmentedFileState();
        readFromParcel(in);
        clock = new ClientBuilder().build();
    }

    /**
     * Create a new HLS asset with a given asset id and url.
     * @param assetId the asset id.
     * @param assetUrl the HLS asset's URL.
     * @param assetType the toolkit type
     */
    public VirtuosoSegmentedFile(String assetId, String assetUrl, int assetType) {
        // The url argument is stored as the description, not the URL. complete becomes false and
        // assetKey "2", and state2 is replaced by a fresh one.
        this(assetType);

        if (TextUtils.isEmpty(assetId))
        {
            throw new IllegalArgumentException("aAssetId must be provided");
        }
        this.assetId = assetId;
        // The store's creators pass the asset's name (its description) here and set the URL next.
        this.description = assetUrl;
        complete = false;
        assetKey = "2";
        state2 = new SegmentedFileState();
    }

    /**
     * Create a new HLS asset with a given asset id, url, encryption flag, type and version.
     * @param assetId the asset id.
     * @param assetType the toolkit type
     */
    public VirtuosoSegmentedFile(String assetId, String assetUrl, boolean complete, String contentType2, String assetKey, int assetType) {
        // Unlike the three-argument constructor, this stores assetUrl as the URL and takes
        // complete, contentType2 and assetKey from the caller.
        this(assetType);
        if (TextUtils.isEmpty(assetId))
        {
            throw new IllegalArgumentException("aAssetId must be provided");
        }
        this.assetId = assetId;
        this.url = assetUrl;
        this.complete = complete;
        this.contentType2 = contentType2;
        this.assetKey = assetKey;
        state2 = new SegmentedFileState();

        CnCLogger log = CnCLogger.Log;
        if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            log.debug("created new HLS asset with download encryption [" + this.complete + "] type [" + this.contentType2 + "] version [" + this.assetKey + "]");
        }
    }

    /**
     * Builds a type 6 asset; the encrypted argument becomes the complete flag persisted as
     * hlsdownloadEncryptionKeys.
     */
    public static VirtuosoSegmentedFile createSegmentedFile(String assetId, String url, boolean encrypted, String contentType, String assetKey) {
        return new VirtuosoSegmentedFile(assetId, url, encrypted, contentType, assetKey, 6);
    }

    public static VirtuosoSegmentedFile createEncryptedFile(String assetId, String assetUrl, boolean complete, boolean deletable)
    {
        // The three-argument constructor stores assetUrl as the description, and complete is then
        // overridden by the caller's value.
        VirtuosoSegmentedFile creation = new VirtuosoSegmentedFile(assetId, assetUrl, 6);
        creation.complete = complete;
        creation.deletable = deletable;
        return creation;
    }

    public static VirtuosoSegmentedFile createTypedSegmentedFile7(String assetId, String assetUrl, boolean deletable)
    {
        // Same construction with toolkit type 7; complete stays false as that constructor sets it.
        VirtuosoSegmentedFile creation = new VirtuosoSegmentedFile(assetId, assetUrl, 7);
        creation.deletable = deletable;
        return creation;
    }

    public static VirtuosoSegmentedFile createTypedSegmentedFile8(String assetId, String assetUrl, boolean deletable)
    {
        // Same construction with toolkit type 8; complete stays false as that constructor sets it.
        VirtuosoSegmentedFile creation = new VirtuosoSegmentedFile(assetId, assetUrl, 8);
        creation.deletable = deletable;
        return creation;
    }

    /**
     * Builds the local file path for a segment, creating the subfolder when needed.
     * Ad segments get a random prefix so that they never collide with content segments.
     */
    public static String buildFilePath(String url, String subfolder, int index, String rootPath, boolean isAd) {
        // An empty URL gives null, as does any exception below, such as a malformed URL.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            StringBuilder path = new StringBuilder();
            path.append(rootPath);
            // A null subfolder puts the file directly under rootPath. rootPath is appended as
            // given, so it must already end with a separator.
            if (subfolder != null) {
                path.append(subfolder);
                path.append("/");
                File dir = new File(path.toString());
                if (!dir.exists()) {
                    CnCLogger log = CnCLogger.Log;
                    CommonUtil.CnCLogLevel debug = CommonUtil.CnCLogLevel.DEBUG;
                    if (log.shouldLog(debug)) {
                        log.debug("Creating directory: " + path.toString());
                    }
                    try {
                        // A failed mkdirs is only logged, and the path is still built and
                        // returned.
                        if (!dir.mkdirs() && log.shouldLog(debug)) {
                            log.debug("Did not create directory: " + path.toString());
                        }
                    } catch (SecurityException e) {
                        CnCLogger errorLog = CnCLogger.Log;
                        if (errorLog.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                            errorLog.error("This exception has been handled gracefully.  Logging for tracking purposes.", e);
                        }
                    }
                }
            }
            String name = Integer.toString(index);
            if (isAd) {
                // The random part is the UUID text from index 14 on. Two ad segments with the same
                // index therefore get different names.
                name = "ad-" + UUID.randomUUID().toString().substring(14) + "-" + name;
            }
            // Only the URL path is used, so query strings never reach the file name.
            String urlPath = new URL(url).getPath();
            int start = urlPath.lastIndexOf("/") + 1;
            String fileName;
            if (start >= 0) {
                fileName = urlPath.substring(start);
            } else {
                fileName = null;
            }
            String suffix;
            if (!TextUtils.isEmpty(fileName)) {
                suffix = name + "-" + fileName;
            } else {
                path.append(name);
                suffix = ".ts";
            }
            return path.append(suffix).toString();
        } catch (Exception e) {
            CnCLogger log = CnCLogger.Log;
            if (log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                log.error("This exception was eaten with no action.  Logging for tracking purposes.", e);
            }
            return null;
        }
    }

    /**
     * Builds the local file path for a segment or, for keys, the key file next to it.
     * Type 2 files go under an "fp" folder.
     */
    public static String buildSegmentFilePath(String url, int index, String rootPath, String assetPath, boolean isKey, int type, boolean isAd) {
        // assetPath is a subtype spec: "0/audio-enTEMPLATED_CNC_SUBFOLDERsub" becomes
        // "0/audio-en/sub", and "1TEMPLATED_CNC_SUBFOLDER" becomes "1".
        String subfolder = VirtuosoFileSegment.buildSubfolderPath(assetPath);
        // VirtuosoFileSegment.reset passes its fastplay value as type, so rows with fastplay 2 go
        // under an "fp" folder, such as "fp/0/audio-en".
        String path = buildFilePath(url, type == 2 ? new StringBuilder().append("fp").append(subfolder != null ? "/" + subfolder : "").toString() : subfolder,
                index, rootPath, isAd);
        // For keys the file name is replaced by key<index>.key in the same folder: "/r/0/3-k.bin"
        // becomes "/r/0/key3.key".
        return path != null && isKey ? path.substring(0, path.lastIndexOf("/")) + "/key" + index + ".key" : path;
    }

    public static double getProgress(VirtuosoSegmentedFile.SegmentedFileState file) {
        // Used by computeParentFraction for its verbose log only.
        return getSegmentProgress(file);
    }

    public static double getSegmentProgress(VirtuosoSegmentedFile.SegmentedFileState file) {
       // A positive cached value is returned as is. Otherwise it is derived once from the
       // per-fragment weight and cached with spinSet.
       if (file.bytesTotal.get() > 0.0) {
            return file.bytesTotal.get();
        } else if (file.completedCount == 0) {
            return 0.0;
        }
        // Example: 200 fragments give a weight of 0.005, so 0.00005 is cached and returned.
        double avg = getAverageProgress(file) / 100.0;
        file.bytesTotal.spinSet(avg);
        return avg;
    }

    public static double getAverageProgress(VirtuosoSegmentedFile.SegmentedFileState file) {
        // With no fragments counted the weight is 0, which avoids dividing by zero below.
        if (file.completedCount == 0) {
            return 0.0;
        }
        double progress = file.bytesDownloaded.get();
        if (progress > 0.0) {
            return progress;
        }
        // The weight is 1 / completedCount, stored only if the cache still holds 0. With 400
        // fragments it is 0.0025. It stays cached even if the count changes, until
        // downloadSegmentFrom or refreshSegments resets it.
        return file.bytesDownloaded.compareAndSetAndGet(0.0, 1.0 / file.completedCount);
    }

    public static byte[] gzip(String manifest) throws IOException {
        ByteArrayOutputStream manifestOut = new ByteArrayOutputStream(manifest.length());
        GZIPOutputStream out = new GZIPOutputStream(manifestOut );
        // getBytes uses the platform default charset, and gunzip's toString decodes with the same
        // default.
        out.write(manifest.getBytes());
        out.close();
        byte[] compressedData = manifestOut.toByteArray();
        manifestOut.close();
        return compressedData;
    }

    public static String gunzip(byte[] compressed) throws IOException {
        ByteArrayInputStream compressedIn = new ByteArrayInputStream(compressed);
        GZIPInputStream in = new GZIPInputStream(compressedIn, 32);
        // collect all bytes first so multi-byte characters are not split between reads
        ByteArrayOutputStream manifestOut = new ByteArrayOutputStream();
        // Reads in 32-byte steps into the output buffer until end of stream.
        byte[] buffer = new byte[32];
        while (true) {
            int read = in.read(buffer);
            if (read == -1) {
                break;
            }
            manifestOut.write(buffer, 0, read);
        }
        in.close();
        compressedIn.close();
        return manifestOut.toString();
    }

    public ContentValues buildSegmentValues(String segmentUrl) {
        // Baseline for a new fragment row. completeTime and expectedSize are -1 (unknown),
        // currentSize is 0, and errorType 1 with pending 1 lets refreshDownloadCursor pick the row
        // up; raw builders then set pending back to 0.
        ContentValues values = new ContentValues();
        values.put("assetUrl", segmentUrl);
        Integer unset = -1;
        values.put("completeTime", unset);
        values.put("currentSize", Integer.valueOf(0));
        values.put("expectedSize", unset);
        Integer one = 1;
        values.put("errorType", one);
        values.put("pending", one);
        values.put("parentUuid", uuid);
        return values;
    }

    /**
     * Turns the playlist entries into fragment descriptors: raw tags, keys and segments.
     * A limit above zero stops after that many entries.
     */
    public final List<FragDescriptor> parseManifestFragments(PlaylistInfo playlist, String manifestBase, int limit) {
        // Each playlist node becomes one media descriptor, preceded by its raw tags and by a key
        // descriptor when its key changes. A limit above zero turns this into a partial parse.
        List<PlaylistNode> nodes = playlist.getItems();
        List<FragDescriptor> fragments = new ArrayList<>();
        float summed = 0.0F;
        MediaKey lastKey = null;
        List<ISegment> existing = null;
        // 0: not checked yet, 1: Widevine supported, -1: not supported
        int widevineSupport = 0;
        int index = 0;
        for (PlaylistNode node : nodes) {
            // Raw child tags are emitted only on a full parse (limit of zero or less), so the
            // partial fast-play parse skips them.
            if (!node.getItems().isEmpty() && limit <= 0) {
                for (PlaylistNode rawNode : node.getItems()) {
                    FragDescriptor descriptor = new FragDescriptor();
                    descriptor.raw = true;
                    descriptor.rawTag = rawNode.getTitle();
                    descriptor.rawData = rawNode.getLabel();
                    descriptor.type = playlist.getType();
                    descriptor.fileSubtype = playlist.getName();
                    // Raw tags take the index of the media entry they precede, so sorting by
                    // segIndx keeps them beside it.
                    descriptor.flags = index;
                    fragments.add(descriptor);
                    CnCLogger log = CnCLogger.Log;
                    if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        log.debug("AssetUuid" + getUniqueKey().toString() + " Raw Manifest Element : t[" + descriptor.rawTag + "] d["
                                + descriptor.rawData + "]");
                    }
                }
            }
            String keyUrl = "";
            String keyMethod;
            // A node that is not independent is treated as encrypted, which marks the whole asset
            // as DRM protected.
            if (!node.isIndependent()) {
                CnCLogger log = CnCLogger.Log;
                if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    log.debug("AssetUuid" + getUniqueKey().toString() + " Manifest Element is encrypted");
                }
                drmProtected = true;
                MediaKey key = node.getKey();
                // Only a key that differs from the previous one adds entries, so a key repeated on
                // every segment produces one descriptor.
                if (key != null && !key.matches(lastKey)) {
                    if (key.getKeyFormat() != null) {
                        Context context = CommonUtil.getAppContext();
                        // Existing rows are queried lazily and once per call, only when a key
                        // format is present, so that a stored pssh is not added again.
                        if (existing == null) {
                            existing = getSegments(context);
                        }
                        // Only this key format string is treated as Widevine; any other format
                        // just sets hasOtherKeyFormat.
                        if (key.getKeyFormat().toLowerCase(Locale.US).contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
                            if (widevineSupport == 0) {
                                // Support is decided once per call: it needs API 18 or later and a
                                // license manager whose version has bit 1 set.
                                if (Build.VERSION.SDK_INT >= 18 && (LicenseManager.getLicenseManagerForAsset(context, this).getVersion() & 1) > 0) {
                                    widevineSupport = 1;
                                } else {
                                    widevineSupport = -1;
                                }
                            }
                            if (widevineSupport == 1) {
                                drmSchemeId = UUIDS.WIDEVINE.toString();
                                // The pssh is the key URI with the base64 data-URI prefix removed.
                                // Each existing row's getByteRange (its remote URL) is compared
                                // with it to avoid duplicates.
                                String pssh = key.getUri().toString().replace("data:text/plain;base64,", "");
                                if (!TextUtils.isEmpty(pssh)) {
                                    boolean found = false;
                                    for (ISegment segment : existing) {
                                        if (segment.getByteRange().equals(pssh)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        FragDescriptor descriptor = new FragDescriptor();
                                        descriptor.raw = true;
                                        descriptor.type = 7;
                                        descriptor.url = pssh;
                                        descriptor.encrypted2 = false;
                                        descriptor.rawId = -1;
                                        descriptor.rawData = UUIDS.WIDEVINE.toString();
                                        descriptor.flags = index;
                                        fragments.add(descriptor);
                                    }
                                } else if (log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                                    log.warn("Missing pssh for widevine declaration in HLS manifest: " + key.getUri() + " "
                                            + key.getIv());
                                }
                            }
                        } else {
                            hasOtherKeyFormat = true;
                        }
                        // Keys with a key format get no key descriptor, so the log line below
                        // shows an empty method.
                        keyMethod = "";
                        lastKey = key;
                    } else {
                        // A key without a format becomes an encrypted key descriptor. Its URL is
                        // resolved against manifestBase, and its IV goes to encData, which
                        // updateFragmentRecords later matches on.
                        keyMethod = key.getMethod();
                        String keyUri = key.getUri().toString();
                        String iv = key.getIv();
                        keyUrl = resolveUrl(keyUri, manifestBase);
                        FragDescriptor descriptor = new FragDescriptor();
                        descriptor.url = keyUrl;
                        descriptor.encMethod = keyMethod;
                        descriptor.encData = iv;
                        descriptor.encrypted = true;
                        descriptor.type = playlist.getType();
                        descriptor.fileSubtype = playlist.getName();
                        descriptor.flags = index;
                        fragments.add(descriptor);
                        lastKey = key;
                    }
                } else {
                    keyMethod = "";
                }
            } else {
                keyMethod = "";
            }
            URI uri = node.getUri();
            float duration = node.getDuration();
            String title = node.getTitle();
            CnCLogger log = CnCLogger.Log;
            if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                log.debug("AssetUuid" + getUniqueKey().toString() + " Manifest Element : u[" + uri + "] d[" + duration + "] ei:{u[" + keyUrl
                        + "] m[" + keyMethod + "]} t[" + playlist.getType() + "] s[" + playlist.getName() + "]");
            }
            String url = uri.toString();
            if (!url.startsWith("http")) {
                url = (!url.startsWith("/") && !manifestBase.endsWith("/") ? manifestBase + "/" : manifestBase) + url;
            }
            FragDescriptor descriptor = new FragDescriptor();
            descriptor.url = url;
            // Seconds become truncated milliseconds, so 5.005 becomes 5005.
            descriptor.duration = (long) (1000.0F * duration);
            descriptor.type = playlist.getType();
            descriptor.fileSubtype = playlist.getName();
            descriptor.flags = index;
            // Only type 2 durations count toward summedDuration.
            if (descriptor.type == 2) {
                summed += duration;
            }
            if (!TextUtils.isEmpty(title)) {
                descriptor.rawData = title;
            }
            fragments.add(descriptor);
            // index counts media entries only; raw tags and keys take the index of the media entry
            // that follows them.
            index++;
            // On a partial parse, limit 3 returns three media descriptors plus any key descriptors
            // emitted before them.
            if (limit > 0 && index >= limit) {
                break;
            }
        }
        // summedDuration only grows, and only on full parses. For example, 100 video segments of 6
        // s set it to 600.
        if (summed > summedDuration && limit <= 0) {
            summedDuration = (long) summed;
        }
        return fragments;
    }

    /**
     * Full HLS population: parse every entry, estimate the size, store the root manifest row,
     * insert all descriptors, then start the license work when a type 7 entry was produced.
     */
    @Override
    public void prepareSegments(DeletionTag tag, int bitrate, String baseUrl, IEngVSegmentedFile.SegmentCallback callback, ManifestParserBase.ParseState parseState) throws AssetCreationFailedException {
        Context context = CommonUtil.getDiModule().getContext();
        CnCLogger log = CnCLogger.Log;
        CommonUtil.CnCLogLevel debug = CommonUtil.CnCLogLevel.DEBUG;
        if (log.shouldLog(debug)) {
            log.debug("AssetUuid: " + getUniqueKey().toString() + " populate HLS");
        }
        this.bitrate = bitrate;
        this.baseUrl = baseUrl;
        PlaylistInfo item = (PlaylistInfo) tag;

        targetDuration = item.getBitrate();
        URL playlistUrl = item.url;
        String manifestBase;
        if (playlistUrl != null) {
            String fullUrl = playlistUrl.toString();
            manifestBase = fullUrl.substring(0, fullUrl.lastIndexOf("/"));
        } else {
            manifestBase = "";
        }
        contentId = item.getGroupId();
        List<FragDescriptor> segments = parseManifestFragments(item, manifestBase, -1);
        // This must run after the parse, because estimateExpectedSize multiplies the
        // summedDuration that the parse just set.
        Object parsed = estimateExpectedSize(item, parseState);
        if (log.shouldLog(debug)) {
            log.debug("AssetUuid" + getUniqueKey().toString() + " HLS TargetDuration: " + targetDuration + " , SummedDuration: " + summedDuration);
        }
        // The tag object returned by the estimate decides what insertRootManifest stores. Types
        // other than VariantStream and MediaRendition insert nothing.
        insertRootManifest(context, parsed);
        // Raw tags and keys are inserted too. A short count, including a refusal from canAddAsset,
        // aborts creation with an exception.
        if (addSegmentDescriptors(segments, true, callback) != segments.size()) {
            throw new AssetCreationFailedException(getUniqueKey(), "Could not add fragments to asset");
        }
        // The callback fires only when the playlist had video durations.
        if (summedDuration > 0L) {
            callback.onDurationAvailable();
        }

        // type 7 marks a Widevine license entry
        boolean unlicensed = false;
        for (FragDescriptor frag : segments) {
            if (frag.type == 7) {
                unlicensed = true;
                break;
            }
        }

        if(unlicensed){
            // When settings say to fail the asset on DRM errors, licenses are fetched right away
            // through hasSegments. If that fails, the asset gets status 19 and its row is written.
            // Otherwise fetching is left to DrmRefreshWorker.
            if(CommonUtil.getDiModule().getSettings().isDrmFailAsset()){
                if (!this.hasSegments(CommonUtil.getAppContext())) {
                    setStatus2(19);
                    unregisterFile();
                }
            }else {
                DrmRefreshWorker.updateAssetUuid(CommonUtil.getAppContext(), getUniqueKey());
            }
        }

        CnCLogger sizeLog = CnCLogger.Log;
        if (sizeLog.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            sizeLog.debug("expected size for " + getUniqueKey() +": " + expectedSize);
        }
    }

    public static String[] buildSubtypeArgs(String fileType, String fileSubtype) {
        // The argument order matches the placeholders of buildFileTypeSelection for the same
        // inputs. With both values empty, the single argument is the empty fileType.
        if (!TextUtils.isEmpty(fileType) && !TextUtils.isEmpty(fileSubtype)) {
            return new String[] {fileType, fileSubtype};
        } else if (!TextUtils.isEmpty(fileSubtype)) {
            return new String[] { fileSubtype };
        } else {
            return new String[] {fileType};
        }
    }

    public static String buildFileTypeSelection(String fileType, String fileSubtype) {
        if (!TextUtils.isEmpty(fileType) && !TextUtils.isEmpty(fileSubtype)) {
            return "fileType=? AND fileSubtype=?";
        } else if (!TextUtils.isEmpty(fileSubtype)) {
            return "fileSubtype=?";
        } else {
            return "fileType=?";
        }
    }

    @Override
    public SegmentIterator querySegments(Context context, String fileType, String subtype) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid Context");
        }

        return new SegmentQueryResult(this, context, getIdentifier(), buildFileTypeSelection(fileType, subtype), buildSubtypeArgs(fileType, subtype));
    }


    @Override
    public boolean isLive() {
        return drmProtected;
    }

    @Override
    public ItemIterator queryFirstSegment(Context context, String selection, String[] selectionArgs) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid Context");
        }

        return new PlaybackInfoQueryResult(this, context, getIdentifier(), selection, selectionArgs);
    }

    @Override
    public synchronized SegmentRecord getSegmentsForDownload(Context context, Set<Integer> availableNetworks) {
        List<SegmentRecord> segments = this.segments;
        if (segments == null || segments.isEmpty()) {
            if (this.segments == null) {
                this.segments = new ArrayList<>(batchCapacity);
            }
            // The cache is refilled only when it is empty, so one database query serves up to
            // batchCapacity calls.
            refreshDownloadCursor(context, availableNetworks);
            // a state of -1 means the manifest is still being parsed
            while (this.segments.isEmpty() && state == -1) {
                CnCLogger log = CnCLogger.Log;
                if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    log.info("checking in early downloading");
                }
                try {
                    if (log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                        log.verbose("Waiting on parsing complete to check next download segment");
                    }
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    CnCLogger.Log.warn("Failed to delay on waiting for parsing to complete during request for next segment");
                }
                refreshDownloadCursor(context, availableNetworks);
                updateDownloadStatus(context);
            }
        }

        // Hands out the head of the cache and removes it. Returns null when no pending row was
        // found.
        return !this.segments.isEmpty() ? this.segments.remove(0) : null;
    }


    @Override
    public boolean checkIntegrity(final Context context)
    {
        // first check that we are on the correct OS
        if(Build.VERSION.SDK_INT < 18)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Not retrieving licenses API is less than 18");
            return false;
        }
        // An unprotected asset reports false here, not true; isSegmentsDownloaded is the method
        // that treats it as complete.
        if (!drmProtected) {
            return false;
        }
        if (hasAllLicenses) {
            return true;
        }
        boolean keysCheckRequired = false;
        boolean segmentFilesCheckRequired = false;
        try
        {
            // Key segments are the rows of file type 7; see getKeySegments.
            List<ISegment> segments = getKeySegments(context);
            int numKeys = segments.size();
            final IntWrapper foundKeysCount = new IntWrapper();
            ILicenseManager licenseManager = LicenseManager.getLicenseManagerForAsset(context, this);
            // Fetching needs bit 1 of the license manager version. Without it, Widevine rows are
            // skipped and never counted, so hasAllLicenses ends false whenever such rows exist.
            boolean keyExpiryTimeTrackable = (licenseManager.getVersion() & 1) > 0;
            Iterator<ISegment> streams = segments.iterator();
            while (streams.hasNext()) {
                final SegmentRecord segment = (SegmentRecord) streams.next();
                // 10: license already valid
                if (segment.getIndex() == 10) {
                    IntWrapper.getAndIncrement(foundKeysCount);
                    continue;
                }

                // 1: key segment
                if (segment.getIndex() == 1) {
                    String keyCache = segment.getRawData();

                    // Only rows whose rawData names the Widevine UUID are fetched.
                    if (!TextUtils.isEmpty(keyCache) && keyCache.equalsIgnoreCase(UUIDS.WIDEVINE.toString()) && keyExpiryTimeTrackable) {

                        // The latch makes each fetch synchronous: the loop waits for the callback
                        // or a failure before moving to the next row.
                        final CountDownLatch completedLatch = new CountDownLatch(1);

                        KeyFetcher keyFetcher = null;
                        try {
                            KeyFetcher.FetchCallback fetchCallback = new KeyFetcher.FetchCallback() {
                                @Override
                                public void onKeyResult(String s, byte[] bytes, Exception e, int licenseStatus) {
                                    if (e != null) {

                                        // Unable to parse or get license
                                        if (licenseStatus == 100) {
                                            unsupportedDrm = true;
                                        } else {
                                            segment.setBitrate(licenseStatus);
                                            segment.update(context, false);
                                        }
                                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                                            CnCLogger.Log.error("onKeyResponse: ", e);
                                    } else {
                                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                            CnCLogger.Log.debug("onKeyResponse: received " + (bytes == null ? 0 : bytes.length) + " bytes for cacheid: " + s);
                                        // Success stores errorType 10, so the next check counts
                                        // this row without fetching.
                                        segment.setBitrate(10);
                                        segment.update(context, false);
                                        IntWrapper.getAndIncrement(foundKeysCount);
                                    }
                                    completedLatch.countDown();
                                }

                                @Override
                                public void onProvisioned() {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                        CnCLogger.Log.debug("onProvisioned");
                                }
                            };
                            keyFetcher = new KeyFetcher(CommonUtil.getAppContext(), UUIDS.WIDEVINE, licenseManager, fetchCallback, null);
                            // getByteRange returns the row's remote URL, which holds either a
                            // license init URL or a base64 pssh.
                            final String keyUrl = segment.getByteRange();
                            if (TextUtils.isEmpty(keyUrl)) {
                                throw new Exception("Unable to retrieve license without path");
                            }
                            // An http(s) value is fetched as media with a fragmented MP4
                            // extractor. Any other value is treated as base64 init data unless the
                            // license manager already holds a key cached under that string.
                            if (keyUrl.startsWith("http://") || keyUrl.startsWith("https://")) {
                                keyFetcher.fetch(keyUrl, new FragmentedMp4Extractor());
                            } else if (licenseManager.fetchKeyByCacheId(CommonUtil.getAppContext(), keyUrl) == null) {
                                keyFetcher.requestKeyForInitData(new IDrmInitData() {
                                    @Override
                                    public IDrmInitData.SchemeInitData getSchemeInitData(UUID uuid) {
                                        // The pssh text is base64-decoded (without line wrapping)
                                        // into the init data for the license request.
                                        return new IDrmInitData.SchemeInitData("video/mp4", Base64.decode(keyUrl, Base64.NO_WRAP));
                                    }
                                });
                            } else {
                                // A key already cached under this id counts as found without a
                                // request. The latch is released here because no callback will
                                // come.
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.debug("key already set for cacheid: " + keyUrl);
                                segment.setBitrate(10);
                                segment.update(context, false);
                                IntWrapper.getAndIncrement(foundKeysCount);
                                completedLatch.countDown();
                            }
                        } catch (UnsupportedDrmException e) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                                CnCLogger.Log.error("fetchLicenses : ", e);
                            // Every fetch failure, of any exception type, marks DRM as unsupported
                            // and releases the latch, so the await below cannot block forever.
                            unsupportedDrm = true;
                            completedLatch.countDown();
                        } catch (Exception e1) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                                CnCLogger.Log.error("fetchLicenses : ", e1);
                            unsupportedDrm = true;
                            completedLatch.countDown();
                        }
                        try {
                            // An interrupt is only printed; the fetcher is released in every case.
                            completedLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            if (keyFetcher != null) {
                                keyFetcher.release();
                            }
                        }
                        // After the wait, a row at errorType 10 sets keysCheckRequired and any
                        // other value sets segmentFilesCheckRequired. Each flag sends one license
                        // update broadcast after the loop.
                        if (segment.getIndex() == 10) {
                            keysCheckRequired = true;
                        } else {
                            segmentFilesCheckRequired = true;
                        }
                    }
                }
            }
            // True only when every key row was counted. With no key rows at all, 0 equals 0 and
            // the result is true.
            hasAllLicenses = IntWrapper.getValue(foundKeysCount) == numKeys;
        }
        catch(Exception e)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                CnCLogger.Log.error("Problem checking Licenses.", e);
        }
        if (keysCheckRequired) {
            // keysCheckRequired sends the broadcast with did_fail true, and
            // segmentFilesCheckRequired with did_fail false.
            sendLicenseUpdate(context, true);
        }
        if (segmentFilesCheckRequired) {
            sendLicenseUpdate(context, false);
        }
        // The DRM refresh is rescheduled on every call that gets past the early returns.
        DrmRefreshWorker.rescheduleRefresh(CommonUtil.getAppContext());
        return hasAllLicenses;
    }

   @Override
   public String getKeyId() { return assetKey; }

   @Override
   public String getBaseDirectory() { return baseUrl; }

   @Override
   public int getSegmentCount2() { return state2.downloadCount; }

   @Override
   public int getDownloadedSegmentCount(Context context){
       if(context== null) throw new IllegalArgumentException("Invalid Context");
       // getCompleteCount only checks the resolver for null and returns the in-memory
       // completedCount2; no query is run.
       return getCompleteCount(context.getContentResolver());
   }

    @Override
    public ISegment findSegment(Context context, String where, String[] selectionArgs) {
        Cursor fragmentsCursor = null;
        ContentResolver resolver = context.getContentResolver();
        VirtuosoFileSegment result = null;

        try
        {
            // Rows are addressed as <fragment uri>/parent/<uuid>, so the filter applies only to
            // this asset's fragments.
            Uri fragmentsUri = Uri.parse(FragmentColumns.fragmentUri(getIdentifier()) + "/parent/" + uuid);
            fragmentsCursor = resolver.query(fragmentsUri, null, where, selectionArgs, "_id ASC LIMIT 1");
            if (fragmentsCursor != null && fragmentsCursor.getCount() > 0) {
                fragmentsCursor.moveToFirst();
                result = new VirtuosoFileSegment(fragmentsCursor, this);
            }
        }
        catch (Exception ex)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                CnCLogger.Log.error("problem retrieving fragments for [" + this.uuid +"]", ex);
        }
        finally
        {
            if (fragmentsCursor != null && !fragmentsCursor.isClosed())
                fragmentsCursor.close();

        }

        return result;
    }

   @Override
   public boolean isPlayable() {
	   // False once any license failure or unsupported protection has set unsupportedDrm.
	   return !unsupportedDrm;
   }

   @Override
   public void setSegmentBounds(int bitrate, int audioRate)
   {
      this.bitrate = bitrate;
      this.audioBitrate = audioRate;
   }

   @Override
   public void linkSegments(Context context, DeletionTag tag) {
           PlaylistInfo playlist = (PlaylistInfo)tag;

           targetDuration = playlist.getBitrate();

           String baseurl = "";

           // get the base path for appending all segments with
           URL playlistUrl = playlist.url;
           if(playlistUrl != null) {
               baseurl = playlistUrl.toString();
               baseurl = baseurl.substring(0, baseurl.lastIndexOf("/"));
           }

           contentId = playlist.getGroupId();

           // Retrieve list of manifest fragments
           List<FragDescriptor> fragments = parseManifestFragments(playlist, baseurl, -1);

           if (fragments != null) {
               ContentResolver resolver = context.getContentResolver();
               // loadExistingSegments queries only on its first successful call, so a second
               // relink reuses the earlier snapshot.
               loadExistingSegments(resolver);

               HashMap<String, ExistingSegmentState> segmentStates = existingSegments;
               // If the load failed, the empty map makes every row start fresh.
               if (segmentStates == null) {
                   segmentStates = new HashMap<>();
               }

               int bulkInsertLimit = 250;
               int toIndex = Math.min(bulkInsertLimit, fragments.size());
               int addedFrags = 0;
               int addedVideoFrags = 0;
               int addedUpdatedFrags = 0;
               int addedUpdatedVideoFrags = 0;
               boolean hasKey = false;

               ContentProviderClient client = null;
               try
               {
                   client = resolver.acquireContentProviderClient(getIdentifier());
                   List<FragDescriptor> segmentsSublist;
                   int fromIndex = 0;
                   while ( fromIndex < fragments.size() )
                   {
                       segmentsSublist = fragments.subList(fromIndex, toIndex);
                       ContentValues[] segmentsContentValues = new ContentValues[segmentsSublist.size()];
                       int addedVideoFragsBulk = 0;
                       int addedUpdatedFragsBulk = 0;
                       int addedUpdatedVideoFragsBulk = 0;
                       int addedFragsBulk = 0;
                       for (int segmentsIndex = 0; segmentsIndex < segmentsSublist.size(); segmentsIndex++)
                       {
                           FragDescriptor frag = segmentsSublist.get(segmentsIndex);
                           ExistingSegmentState state = null;
                           // Raw entries never inherit stored state; only media rows are looked up
                           // by URL.
                           if (!frag.raw)
                           {
                               state = segmentStates.get(frag.url);
                           }
                           segmentsContentValues[segmentsIndex] = buildContentValues(frag, state, context, resolver);
                           if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                               CnCLogger.Log.debug("AssetUuid" + getUniqueKey().toString() + " addSegmentDescriptors: Adding Segment Values: " + segmentsContentValues[segmentsIndex].toString());

                           if (!segmentsSublist.get(segmentsIndex).raw) {
                               addedFragsBulk++;
                               if (state != null) {
                                   addedUpdatedFragsBulk++;
                               }
                               // 2: video fragment
                               if (segmentsSublist.get(segmentsIndex).type == 2) {
                                   addedVideoFragsBulk++;
                                   if (state != null) {
                                       addedUpdatedVideoFragsBulk++;
                                   }
                               }
                           }

                           // 7: key entry, triggers a DRM refresh for this asset
                           if (frag.type == 7) {
                               hasKey = true;
                           }
                       }
                       // fromIndex moves forward by the count bulkInsert reports, so the next
                       // window starts after the rows it accepted.
                       fromIndex += client.bulkInsert(FragmentColumns.fragmentUri(getIdentifier()), segmentsContentValues);
                       addedFrags += addedFragsBulk;
                       addedVideoFrags += addedVideoFragsBulk;
                       addedUpdatedFrags += addedUpdatedFragsBulk;
                       addedUpdatedVideoFrags += addedUpdatedVideoFragsBulk;


                       toIndex = Math.min(fromIndex + bulkInsertLimit, fragments.size());
                   }
               }catch(Exception e)
               {
                   if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                       CnCLogger.Log.error("failure bulk insert on fragment list", e);
               }
               finally
               {
                   if(client != null)
                       client.release();
               }


               // Reused rows count as already done: they go into completedCount2, and for video
               // also into errorCount, which is persisted as the completed video count.
               state2.completedCount += addedFrags;
               state2.downloadCount += addedVideoFrags;
               state2.completedCount2.addAndGet(addedUpdatedFrags);
               state2.errorCount.addAndGet(addedUpdatedVideoFrags);


               if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                   CnCLogger.Log.debug("AssetUuid" + getUniqueKey().toString() + " addUpdateSegmentDescriptors: Added total frags " + addedFrags + " of which video are " + addedVideoFrags );

               // Writes the updated counts to the asset row.
               unregisterFile();
               if (hasKey) {
                   DrmRefreshWorker.updateAssetUuid(CommonUtil.getAppContext(),getUniqueKey());
               }
           }
   }

   @Override
   public void setSegmentWindow(int videoWidth, int videoHeight)
   {
      // Non-positive sizes are ignored. 1280 and 720 give "1280x720".
      if(videoWidth > 0 && videoHeight > 0) {
         this.resolution = String.format("%dx%d",  videoWidth, videoHeight);
         this.width = videoWidth;
         this.height = videoHeight;
      }
   }

    @Override
    public int countSegments(Context context, String remapQuery, String[] remapArguements) {
        int segmentCount = 0;
        if(context == null) throw new IllegalArgumentException("Invalid Context");
        Cursor fragmentsCursor = null;
        ContentResolver resolver = context.getContentResolver();

        try
        {
            Uri fragmentsUri = Uri.parse(FragmentColumns.fragmentUri(getIdentifier()) + "/parent/" + uuid);
            fragmentsCursor = resolver.query(fragmentsUri, null, remapQuery, remapArguements, null);
            segmentCount = fragmentsCursor.getCount();
        }
        catch (Exception ex)
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                CnCLogger.Log.error("problem retrieving fragments for [" + this.uuid +"]", ex);
        }
        finally
        {
            if (fragmentsCursor != null && !fragmentsCursor.isClosed())
                fragmentsCursor.close();

        }
        return segmentCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSegmented() { return complete; }

    /**
     * {@inheritDoc}
     */
    @Override
    public void downloadSegment(DownloadMarker tag, int videoSegmentBitrate, int audioSegmentBitrate, String aServerScheme, final IEngVSegmentedFile.SegmentCallback flushCallback) throws AssetCreationFailedException{

        // Smooth Streaming population: for each stream, pick one quality level under the bitrate
        // limits, build descriptors for every chunk, estimate the size, insert everything, and
        // write a reduced playback manifest into contentId.
        bitrate = videoSegmentBitrate;
        audioBitrate = audioSegmentBitrate;
        baseUrl = aServerScheme;
        AssetInfoWrapper inInfo = (AssetInfoWrapper) tag;
        targetDuration = inInfo.getDuration();

        // Integer division of the duration by the offset. For example, 6000000000 / 10000000 gives
        // 600.
        summedDuration = targetDuration/inInfo.getOffset();

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
            CnCLogger.Log.debug("HSS TargetDuration: " + targetDuration + " , SummedDuration: " + summedDuration);
        }

        List<StreamIndex> streams = inInfo.getTracks();

        List<FragDescriptor> fragDescs = new ArrayList<FragDescriptor>();
        List<StreamIndex> videoStreams = new LinkedList<StreamIndex>();
        List<StreamIndex> audioStreams = new LinkedList<StreamIndex>();
        List<QualityLevel> targetVideoStreamsLevels = new LinkedList<QualityLevel>();
        List<QualityLevel> targetAudioStreamsLevels = new LinkedList<QualityLevel>();

        List<StreamIndex> textStreams = new LinkedList<StreamIndex>();
        List<QualityLevel> targetTextStreamsLevels = new LinkedList<QualityLevel>();

        try {
            long textBitrate = 0L;
            for (StreamIndex stream:streams
            ) {
                String type = stream.getStreamType();
                // Text streams always take their highest bitrate level. textBitrate keeps the
                // value from the last text stream.
                if (type.equals("text")){
                    textStreams.add(stream);
                    QualityLevel bestAudio = null;
                    for (QualityLevel level:stream.getQualityLevels()
                    ) {
                        if (bestAudio == null || level.getBitrate() > bestAudio.getBitrate()){
                            bestAudio = level;
                        }
                    }
                    targetTextStreamsLevels.add(bestAudio);
                    textBitrate = bestAudio.getBitrate();
                } else if (type.equals("video")){
                    videoStreams.add(stream);
                    QualityLevel bestVideo = null;
                    QualityLevel worstVideo = null;

                    for (QualityLevel level:stream.getQualityLevels()
                         ) {
                        // The best video level is the highest one not above the limit. The lowest
                        // level also replaces a worst candidate whose bitrate is not positive.
                        // With levels of 300k, 800k and 2M and a 1M limit, 800k is chosen; with a
                        // 200k limit none fits, so 300k is used.
                        if ((bestVideo == null || level.getBitrate() > bestVideo.getBitrate()) && level.getBitrate() <= videoSegmentBitrate) {
                            bestVideo = level;
                        }
                        if (worstVideo == null || level.getBitrate() < worstVideo.getBitrate() || worstVideo.getBitrate() <= 0){
                            worstVideo = level;
                        }
                    }
                    if (bestVideo == null && worstVideo != null){
                        targetVideoStreamsLevels.add(worstVideo);
                        // The field is overwritten by each video stream's choice, so the last
                        // stream sets bitrate.
                        bitrate = worstVideo.getBitrate();
                    } else {
                        targetVideoStreamsLevels.add(bestVideo);
                        bitrate = bestVideo.getBitrate();
                    }
                } else if (type.equals("audio")){
                    audioStreams.add(stream);
                    QualityLevel bestAudio = null;
                    QualityLevel worstAudio = null;
                    for (QualityLevel level:stream.getQualityLevels()
                    ) {
                        if ((bestAudio == null || level.getBitrate() > bestAudio.getBitrate()) && level.getBitrate() <= audioSegmentBitrate) {
                            bestAudio = level;
                        }
                        if (worstAudio == null || level.getBitrate() < worstAudio.getBitrate() || worstAudio.getBitrate() <= 0){
                            worstAudio = level;
                        }
                    }
                    if (bestAudio == null && worstAudio != null){
                        targetAudioStreamsLevels.add(worstAudio);
                        audioBitrate = worstAudio.getBitrate();
                    } else {
                        targetAudioStreamsLevels.add(bestAudio);
                        audioBitrate = bestAudio.getBitrate();
                    }
                }
            }

            // All video chunks go in first, in stream order. Audio and text are then inserted
            // between them.
            for(StreamIndex index: videoStreams){
                for(Chunk chunk: index.getChunks()){
                    fragDescs.add(buildFragment(chunk, targetVideoStreamsLevels.get(videoStreams.indexOf(index)).getBitrate()));
                }
            }

             // audio and text fragments are interleaved between the video fragments
             int count = 0;
             // Each audio chunk is inserted at iterator, which then steps by count + 2. Videos V0
             // V1 V2 with audio A0 A1 A2 become A0 V0 A1 V1 A2 V2. When iterator passes the end,
             // count grows and the next pass starts at index count with a wider step.
             int iterator = 0;

             for(StreamIndex index: audioStreams){
                 for(Chunk chunk: index.getChunks()){
                     fragDescs.add(iterator, buildFragment(chunk, targetAudioStreamsLevels.get(audioStreams.indexOf(index)).getBitrate()));
                     iterator = iterator + count + 2;

                     if (iterator > fragDescs.size()){
                         count = count + 1;
                         iterator = count;
                     }
                 }
             }
            for(StreamIndex index: textStreams){
                for(Chunk chunk: index.getChunks()){
                    // Text chunks continue from where the audio placement stopped, using the same
                    // stepping.
                    fragDescs.add(iterator, buildFragment(chunk, targetTextStreamsLevels.get(textStreams.indexOf(index)).getBitrate()));
                    iterator = iterator + count + 2;
                    if (iterator > fragDescs.size()){
                        count = count + 1;
                        iterator = count;
                    }
                }
            }
            //Rough expected size
            double audioSize = 0;
            // Get number of channels
            for (QualityLevel level:targetAudioStreamsLevels
                 ) {
                // The audio estimate uses the selected level's channel count, defaulting to 2.
                // 128000 / 8 * 2 * 600 gives 19,200,000 bytes.
                if (audioBitrate == level.getBitrate()) {
                    int channels = level.getChannels();
                    if (channels <= 0)
                        channels = 2;
                    audioSize = audioBitrate / 8 * channels * summedDuration;
                    break;
                }
            }
            if (audioSize <= 0.0){
                // When no level matched the chosen audio bitrate, mono is assumed: 600 * 16000
                // gives 9,600,000.
                audioSize = summedDuration * (audioBitrate/8.0);
            }
            // Video adds bitrate / 8 * seconds. At 800000 for 600 s that is 60,000,000, which with
            // the audio above gives 79,200,000 plus the text term, before the 10% uplift below.
            expectedSize = audioSize + (summedDuration * (bitrate/8)) + (summedDuration * textBitrate);
            // Add 10% for overheads
            expectedSize *= 1.1;
            int canFitCount;
            // Above 50 fragments, the first 50 are inserted alone so onDurationAvailable can fire
            // early. The rest follow in a second insert.
            if (fragDescs.size()>50) {
                List<FragDescriptor> subList = fragDescs.subList(0, 50);
                canFitCount = addSegmentDescriptors(subList, true, flushCallback);
                if (canFitCount != subList.size()) {
                    throw new AssetCreationFailedException(getUniqueKey(), "Could not add fragments to asset");
                }
                flushCallback.onDurationAvailable();
                subList = fragDescs.subList(50, fragDescs.size());
                canFitCount = addSegmentDescriptors(subList, true, flushCallback);
                if (canFitCount != subList.size()) {
                    throw new AssetCreationFailedException(getUniqueKey(), "Could not add fragments to asset");
                }
            } else {
                List<FragDescriptor> list = fragDescs;
                canFitCount = addSegmentDescriptors(list, true, flushCallback);
                if (canFitCount != list.size()) {
                    throw new AssetCreationFailedException(getUniqueKey(), "Could not add fragments to asset");
                }
                flushCallback.onDurationAvailable();
            }

            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)){
                for (FragDescriptor desc : fragDescs) {
                    CnCLogger.Log.verbose("" + desc.type);
                }
            }

            // Build a playback manifest holding only the selected quality level of each stream
            SmoothManifest source = inInfo.source.clone();
            // Protection entries are cloned up front and added back after the streams, so the
            // rebuilt manifest keeps them.
            List<ProtectionInfo> protections = new LinkedList<ProtectionInfo>();
            List<ProtectionInfo> sourceProtections = inInfo.source.getProtections();
            if (!sourceProtections.isEmpty()){
                for (ProtectionInfo info: sourceProtections
                ) {
                    protections.add(info.clone());
                }
            }

            for (StreamIndex dataIndex:inInfo.source.getStreamIndexes()
            ) {

                StreamIndex newStream = dataIndex.clone();

                // Each rebuilt stream holds exactly one quality level, chosen by the same rule as
                // above and reindexed to 0, so the playback manifest matches the downloaded
                // fragments.
                newStream.setQualityLevelCount(1);

                String type = dataIndex.getStreamType();
                if (type.equals("text")){

                    QualityLevel bestAudio = null;
                    for (QualityLevel level:dataIndex.getQualityLevels()
                    ) {
                        if (bestAudio == null || level.getBitrate() > bestAudio.getBitrate()){
                            bestAudio = level;
                        }
                    }
                    QualityLevel newLevel = bestAudio.clone();
                    newLevel.setIndex(0);
                    newStream.addQualityLevel(newLevel);
                    for (Chunk chunk:dataIndex.getChunks()) {
                        newStream.addChunk(chunk.clone());
                    }
                } else if (type.equals("video")) {
                    QualityLevel bestVideo = null;
                    QualityLevel worstVideo = null;

                    for (QualityLevel level:dataIndex.getQualityLevels()
                            ) {
                        if ((bestVideo == null || level.getBitrate() > bestVideo.getBitrate()) && level.getBitrate() <= videoSegmentBitrate) {
                            bestVideo = level;
                        }
                        if (worstVideo == null || level.getBitrate() < worstVideo.getBitrate() || worstVideo.getBitrate() <= 0){
                            worstVideo = level;
                        }
                    }
                    if (bestVideo == null && worstVideo != null){
                        QualityLevel newLevel = worstVideo.clone();
                        newLevel.setIndex(0);
                        newStream.addQualityLevel(newLevel);
                        newStream.setMaxWidth(worstVideo.getMaxWidth());
                        newStream.setMaxHeight(worstVideo.getMaxHeight());
                    } else {
                        QualityLevel newLevel = bestVideo.clone();
                        newLevel.setIndex(0);
                        newStream.addQualityLevel(newLevel);
                        newStream.setMaxWidth(bestVideo.getMaxWidth());
                        newStream.setMaxHeight(bestVideo.getMaxHeight());
                    }
                    for (Chunk chunk:dataIndex.getChunks()) {
                        newStream.addChunk(chunk.clone());
                    }
                } else if (type.equals("audio")){
                    //edit quality levels
                    QualityLevel bestAudio = null;
                    QualityLevel worstAudio = null;
                    for (QualityLevel level:dataIndex.getQualityLevels()
                    ) {
                        if ((bestAudio == null || level.getBitrate() > bestAudio.getBitrate()) && level.getBitrate() <= audioSegmentBitrate) {
                            bestAudio = level;
                        }
                        if (worstAudio == null || level.getBitrate() < worstAudio.getBitrate() || worstAudio.getBitrate() <= 0){
                            worstAudio = level;
                        }
                    }
                    if (bestAudio == null && worstAudio != null){
                        QualityLevel newLevel = worstAudio.clone();
                        newLevel.setIndex(0);
                        newStream.addQualityLevel(newLevel);
                    } else {
                        QualityLevel newLevel = bestAudio.clone();
                        newLevel.setIndex(0);
                        newStream.addQualityLevel(newLevel);
                    }
                    for (Chunk chunk:dataIndex.getChunks()) {
                        newStream.addChunk(chunk.clone());
                    }
                }
                source.addStreamIndex(newStream);
            }

            for (ProtectionInfo protection :protections
                 ) {
                source.addProtection(protection);
            }

            // contentId now holds the generated manifest text. getManifestUrl2 returns it, and
            // toContentValues stores it gzipped.
            contentId = source.toString();

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Generated playback manifest: \n");
            }
            for (String line: contentId.toString().split("\n")){
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug(getClass().getName(),line);
                }
            }
            CnCLogger.Log.debug("HSS TargetDuration: " + targetDuration + " , SummedDuration: " + summedDuration + " Initial expectedSize" + expectedSize + " A/V bitrates: " + (audioBitrate/8) + "/" + (bitrate/8));
        }
        catch (CloneNotSupportedException ex){
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.error("Caught exception populating manifest.  Most likely this manifest is invalid.", ex);
            }
        }

    }
    /**
     * {@inheritDoc}
     */
    @Override
    public List<ISegment> getSegments(Context context) {
        // Only media rows are returned: raw elements and rows with fastplay 2 are excluded.
        return queryAllSegments(context, "isRaw=0 AND fastplay!=2", null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ISegment> queryAllSegments(Context context, String where, String[] args) {
        // Returns every matching row of this asset in segIndx order, fetching pages of 1000 until
        // a page comes back empty.
        if (context == null){
            throw new IllegalArgumentException("Invalid Context");
        }
        final int pageSize = 1000;
        List<ISegment> segments = new ArrayList<ISegment>();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            int currPage = 0;
            // LIMIT offset, size paging. 2500 rows are read at offsets 0, 1000 and 2000, and the
            // query at 3000 returns nothing, which ends the loop.
            String limit = "" + currPage*pageSize + ", " + pageSize;

            String selection = where;
            String[] selectionArgs = args;

            cursor = cr.query(Uri.parse(FragmentColumns.fragmentUri(getIdentifier()) + "/parent/" + uuid ), null, selection, selectionArgs, "segIndx ASC, _id ASC LIMIT " + limit);
            while (cursor != null && cursor.getCount() > 0) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.info("retrieving paged fragment results: [" + cursor.getCount() + ", " + limit + "]");

                if (cursor.moveToFirst()) {
                    do {
                        segments.add(new VirtuosoFileSegment(cursor, this));
                    } while(cursor.moveToNext());
                }
                currPage++;
                limit = "" + currPage*pageSize + ", " + pageSize;
                cursor.close();
                cursor = cr.query(Uri.parse(FragmentColumns.fragmentUri(getIdentifier()) + "/parent/" + uuid ), null, selection, selectionArgs, "segIndx ASC, _id ASC LIMIT " + limit);
            }

        }catch (Exception e){
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                CnCLogger.Log.error("problem retrieving fragments for [" + uuid +"]", e);
        }finally {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return segments;
    }

    public final FragDescriptor buildFragment(Chunk frag, long bitrate){

        FragDescriptor item = new FragDescriptor();
        // The chunk URL is built for the given bitrate. Duration is converted from the chunk's
        // unit by multiplying by 1000.
        item.url = frag.buildUrl(bitrate);
        item.duration = frag.getDuration()*1000L;
        item.type = frag.getTypeCode();

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.debug("Created HSS Fragment : " + item.url);

        return item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getFractionComplete(){
        // Progress as a fraction rounded to three decimals. Status 10 gives 1, -2 gives 0, and -1
        // (parsing) gives 0.001 so that some progress shows.
        double rate = 0;
        if (state == 10) {
            return 1.0;
        }
        if (state == -2) {
            return 0.0;
        }
        if (state == -1) {
            return 0.001;
        }
        // When the expected size is zero, the fraction stays 0 and no division takes place.
        if(getExpectedSize() != 0)
            rate = getCurrentSize() / getExpectedSize();
        // Small positive values are raised to 0.001. Rounding then gives 0.12345 as 0.123 and
        // 0.0004 as 0.001. Because getExpectedSize never drops below 1.02 times the downloaded
        // bytes, an unfinished asset stays at about 0.98 or below.
        rate = (rate > 0) && (rate < 0.001) ? 0.001 : rate;
        rate *= 1000;
        rate = Math.round(rate);
        rate /= 1000;
        return rate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteSegments(Context context, String where, String [] args) {
        // Deletes this asset's rows matching the filter, recounts the totals from the database
        // only when something was removed, and always writes the asset row.
        if (context == null){
            throw new IllegalArgumentException("Invalid Context");
        }
        ContentResolver cr = context.getContentResolver();
        try {
            String selection = where;
            String[] selectionArgs = args;
            int count = cr.delete(Uri.parse(FragmentColumns.fragmentUri(getIdentifier()) + "/parent/" + uuid ), selection, selectionArgs);
            if (count > 0) {
                state2.completedCount = countSegments(context, "isRaw=0", null);
                state2.downloadCount = countSegments(context, "isRaw=0 AND fileType=2", null);
            }
            unregisterFile();
        }catch (Exception e){
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                CnCLogger.Log.error("failed removing segments", e);
        }
    }

    // Writes the file's row (counts and status) through the asset store's parser update path.
    public final void unregisterFile(){
        // Also called after inserts and deletes so that the persisted fragment counts follow
        // state2.
        CommonUtil.getDiModule().getAssetManager().updateFromParser(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SegmentIterator queryPendingSegments(Context aContext) {
        // The default filter skips raw elements and rows with fastplay 2.
        return queryPendingSegments(aContext, "isRaw=0 AND fastplay!=2", null);
    }

    /**
     * Builds the URL-to-state map used by linkSegments. It runs only while the map is null.
     * Duplicate URLs keep the last row read.
     */
    public final void loadExistingSegments(ContentResolver cr) {
        if (existingSegments != null) {
            return;
        }

        final String[] projection = new String[] {"assetUrl", "expectedSize", "currentSize", "filePath", "errorType", "httpStatusCode", "contentLength", "mimeType"};

        Cursor cursor = null;
        try {
            existingSegments = new HashMap<String, ExistingSegmentState>();
            cursor = cr.query(Uri.parse(FragmentColumns.fragmentParentUri(getIdentifier()) + getUniqueKey()), projection, "isRaw=0", null, null);

            if (cursor != null & cursor.moveToFirst()) {
                int idxUrl, idxExpectedSize, idxCachedSize, idxFilePath, idxErrorType, idxHttpStatusCode, idxContentLength, idxMimeType;
                idxUrl = cursor.getColumnIndex("assetUrl");
                idxExpectedSize = cursor.getColumnIndex("expectedSize");
                idxCachedSize = cursor.getColumnIndex("currentSize");
                idxFilePath = cursor.getColumnIndex("filePath");
                idxErrorType = cursor.getColumnIndex("errorType");
                idxHttpStatusCode = cursor.getColumnIndex("httpStatusCode");
                idxContentLength = cursor.getColumnIndex("contentLength");
                idxMimeType = cursor.getColumnIndex("mimeType");
                do {
                    ExistingSegmentState ess = new ExistingSegmentState();
                    ess.expectedSize = cursor.getDouble(idxExpectedSize);
                    ess.currentSize = cursor.getDouble(idxCachedSize);
                    ess.filePath = cursor.getString(idxFilePath);
                    ess.errorType = cursor.getInt(idxErrorType);
                    ess.httpStatusCode = cursor.getInt(idxHttpStatusCode);
                    ess.contentLength = cursor.getDouble(idxContentLength);
                    ess.mimeType = cursor.getString(idxMimeType);
                    String url = cursor.getString(idxUrl);
                    existingSegments.put(url, ess);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            // A failure resets the map to null, so the next call queries again.
            existingSegments = null;
        }  finally {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ISegment> fetchSegments(DeletionTag tag, int videoSegmentBitrate, String aServerScheme) {
        // Builds in-memory segments only; no rows are inserted. The local baseUrl used for
        // resolving shadows the field, which receives aServerScheme.
        bitrate = videoSegmentBitrate;
        baseUrl = aServerScheme;
        PlaylistInfo inInfo = (PlaylistInfo) tag;
        targetDuration = inInfo.getBitrate();
        String baseUrl = "";
        if(inInfo.url != null) {
            String urlStr = inInfo.url.toString();
            baseUrl = urlStr.substring(0, urlStr.lastIndexOf("/"));
        }
        contentId = inInfo.getGroupId();
        List<FragDescriptor> descriptors = parseManifestFragments(inInfo, baseUrl, -1);
        // Passing false drops raw tags and license entries. Encrypted key descriptors and media
        // descriptors remain.
        return addSegmentDescriptors(descriptors, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSegmentPath() {
        return contentType2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTotalSize() {
        // tie the length to the encoding rate of the content
        return bitrate;
    }

    /**
     * Compares the two gzip magic bytes. A null or too short array throws, which loadFromCursor
     * catches.
     */
    public final boolean isGzipped(byte[] b) {
        return ((b[0] == (byte)(GZIPInputStream.GZIP_MAGIC)) &&
                (b[1] == (byte)(GZIPInputStream.GZIP_MAGIC >> 8)));
    }

    /**
     * Builds VirtuosoFileSegment objects from the descriptors without writing to the provider, yet
     * still adds them to state2's totals.
     */
    public final List<ISegment> addSegmentDescriptors(List<FragDescriptor> descs, boolean isRaw)
    {
        if(descs == null)
            throw new IllegalArgumentException("aFragments cannot be null");
        int typeVideoCount = 0;
        int count = 0;

        List<ISegment> toReturn = new ArrayList<ISegment>();
        for (int i=0;i<descs.size();i++)
        {
            FragDescriptor desc = descs.get(i);
            if(isRaw || !desc.raw) // flagged descriptors are only added when isRaw is set
            {
                toReturn.add(new VirtuosoFileSegment(desc, this));
                count++;
                // fragment type 2 is video
                if (desc.type == 2){
                    typeVideoCount++;
                }
            }
        }

        // Only state2 changes here. The asset row is written when unregisterFile is next called.
        this.state2.completedCount += count;
        this.state2.downloadCount += typeVideoCount;

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.debug("AssetUuid" + getUniqueKey().toString() + " addSegmentDescriptors: Added total frags " + count + " of which video are " + typeVideoCount);
        }
        return toReturn;
    }

    /**
     * Stores each ancillary file as a raw type 9 row. A missing URL throws before anything is
     * inserted.
     */
    public void addAncillaryFiles(List<AncillaryFile> afiles) throws AssetCreationFailedException {
        ArrayList<FragDescriptor> afDescs = new ArrayList<FragDescriptor>();
        for(AncillaryFile af : afiles){
            FragDescriptor afDesc = new FragDescriptor();

            if(af.url == null)
                throw new AssetCreationFailedException("Ancillary file missing URL");
            afDesc.url = af.url.toString();
            // fragment type 9 is an ancillary file
            afDesc.type = 9;
            afDesc.fileSubtype = "ancillary";
            afDesc.rawTag = TextUtils.join(",", af.tags);
            afDesc.rawData = af.description;
            afDescs.add(afDesc);
        }

        // The null callback leaves URLs as given. A short insert count throws.
        int size = addSegmentDescriptors(afDescs,true, null);

        if(size != afDescs.size()){
            throw new AssetCreationFailedException(getUniqueKey(), "Could not add ancilliary fragments to asset");
        }
    }

    @Override
    public boolean validateSegments(Context context, SegmentRecord file) {
        if (file.isEncrypted2()) {
            file.setDownloaded(false);
            if (file.getState() == 2) {
                state2.errorCount.getAndIncrement();
            }
        }
        return file.update(context, false);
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
     * Reads the asset row into fields, mirroring toContentValues. Several columns map to
     * differently named setters, so the two methods must change together.
     */
    public void loadFromCursor(Cursor data) {
        setAssetId(data.getString(data.getColumnIndex("assetId")));
        setCurrentSize(data.getLong(data.getColumnIndex("currentSize")));
        setExpectedSize(data.getLong(data.getColumnIndex("expectedSize")));
        setContentLength(data.getLong(data.getColumnIndex("contentLength")));
        description = data.getString(data.getColumnIndex("description"));
        url = data.getString(data.getColumnIndex("assetUrl"));
        setRetryCount((int)data.getLong(data.getColumnIndex("errorType")));
        setManifestUrl(data.getString(data.getColumnIndex("filePath")));
        setUuid(data.getString(data.getColumnIndex("uuid")));
        setPaused(data.getShort(data.getColumnIndex("pending")) == 1);
        setIdentifierType(data.getInt(data.getColumnIndex("_id")));
        setExpiryTime(data.getLong(data.getColumnIndex("completeTime")));
        setIdentifier(data.getString(data.getColumnIndex("clientAuthority")));
        assetKey = data.getString(data.getColumnIndex("hlsVersion"));
        contentType2 = data.getString(data.getColumnIndex("playlistType"));
        // The stored counts replace whatever the constructor left in state2.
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
            // A gzipped blob is kept compressed until getManifestUrl2 needs the text. Otherwise
            // the column is read as plain text into contentId.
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
        // Stored as 1 or 0; any other value reads as false.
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
        // The permission response is stored as serialized text and restored to an
        // IAssetPermission.
        permission = (IAssetPermission) Common.Serializer.deserialize(data.getString(data.getColumnIndex("downloadPermissionResponse")));
        fastPlay = data.getInt(data.getColumnIndex("fastplay"))==1;
        dirty = data.getInt(data.getColumnIndex("fastPlayReady"))==1;
        deletable = data.getInt(data.getColumnIndex("addedToQueue")) == 1;
    }

    @Override
    public void readFromParcel(Parcel data) {
        // Must read exactly the order writeToParcel writes. The manifest travels only as
        // compressed bytes preceded by their length.
        super.readFromParcel(data);
        baseManifestUrl = readNullableString(data);
        state2.completedCount = data.readInt();
        state2.downloadCount = data.readInt();
        state2.completedCount2.set(data.readInt());
        state2.errorCount.set(data.readInt());
        bitrate = data.readLong();
        audioBitrate = data.readLong();
        resolution = readNullableString(data);
        int arrayCapacity = data.readInt();
        // The array is sized from the preceding int, because readByteArray fills an existing array
        // of matching length.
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

        // New fast-play rows are inserted first and existing ones updated second. Each list is
        // cleared only after its step fully succeeds, so callers can reuse the lists as
        // accumulators.
        if ( bufferDescriptors.size() > 0) {
            // add the new fragments
            if((addSegmentDescriptors(bufferDescriptors, false, progressCallback))!=bufferDescriptors.size()) {
                // Throws when the inserted count differs, such as when canAddAsset refuses; the
                // list is then left as it was.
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

    /**
     * Fills the segments cache with pending media rows, skipping row ids in existing. The segments
     * list must already exist; getSegmentsForDownload and refreshSegments create it.
     */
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
                segments.clear();
                // The row window grows with each pass: batchCapacity, then twice that, and so on.
                // Rows are ordered by errorType, then segIndx, then _id, so rows that failed
                // before come after fresh ones.
                String sortOrder = "errorType ASC, segIndx ASC, _id ASC LIMIT 0, " + batchCapacity * (++loopNo);
                // Excludes raw elements, fast-play-only rows, completed rows (errorType 10) and
                // rows not flagged pending.
                String selection = "isRaw=0 AND fastplay!=2 AND errorType<>10 AND pending=1";

                Uri myUri = Uri.parse(FragmentColumns.fragmentUri(getIdentifier()) + "/parent/" + uuid);
                c = resolver.query(myUri, null, selection, null, sortOrder);
                int rejects = 0;

                if (c != null && c.moveToFirst()) {
                    safetyMode = true;
                    int col = c.getColumnIndex("_id");
                    do {
                        int id = c.getInt(col);
                        // Rows whose id is in existing are counted as rejects instead of being
                        // loaded again.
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

                    // If every row in the window was rejected, the loop widens the window. With a
                    // batchCapacity of 10 and 10 rows already loaded, pass 2 reads 20 rows; after
                    // the seventh pass the result is kept even if empty.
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
            if(c!=null && !c.isClosed())
            c.close();
        }
    }

    /**
     * Row values for linkSegments. Unlike buildFragmentValues, it writes containsAd 2 (isStored)
     * and no segIndx, and it stores rawParent unchanged.
     */
    public final ContentValues buildContentValues(FragDescriptor fragment, ExistingSegmentState existing, Context context, ContentResolver r) {
        ContentValues cv = buildSegmentValues(fragment.url);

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
        cv.put("fastplay", fragment.retryCount);
        cv.put("fpBitRate", fragment.priority);

        if(fragment.raw)
        {
            cv.put("pending", 0);
        }
        // A license already marked encrypted2 is written as complete with creation and completion
        // timestamps.
        if (fragment.type == 7 && fragment.encrypted2) {
            cv.put("errorType", 10);
            long t = clock.getDuration();
            cv.put("creationTime", t);
            cv.put("completeTime", t);
        }
        // Stored state is applied last, so it overrides the pending defaults and keeps the earlier
        // size, path and status for a URL already downloaded.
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
        return url != null && !url.startsWith("http") ? (!url.startsWith("/") && !base.endsWith("/") ? base + "/" : base) + url : url;
    }

    @Override
    public List<AncillaryFile> getAncillaryFiles(Context context, String tag) {
        List<AncillaryFile> list = new ArrayList<>();
        // The LIKE pattern matches the tag anywhere in the stored list, so "en" also matches a tag
        // "green".
        for (ISegment segment : queryAllSegments(context, "fileType=9 AND rawTag LIKE ?", new String[]{"%" + tag + "%"})) {
            try {
                list.add(new AncillaryFile(new URL(segment.getByteRange()), ((VirtuosoFileSegment) segment).fileSubtype,
                        ((VirtuosoFileSegment) segment).rawTag.split(","), segment.getUri()));
            } catch (MalformedURLException e) {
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
        // Each call increments errorCount2 and returns the new value.
        return state2.errorCount2.incrementAndGet();
    }

    @Override
    public SegmentIterator getSegmentsPage(Context context, int startId, boolean useCase) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid Context");
        }
        // Selects the children of raw element startId. useCase picks raw children when true and
        // media children when false.
        String selection = "rawParent=? AND isRaw" + (useCase ? " =1" : "=0");
        String args[] = {"" + startId};

        return new SegmentQueryResult(this, context, getIdentifier(), selection, args);
    }

    @Override
    public boolean saveSegments(SegmentRecord s, Context context) {
        // setLocalPath sets the record's parent id to this asset's key, which getCodecs then
        // returns for the parentUuid column.
        s.setLocalPath(this.getUniqueKey());
        // Both halves of toContentValues are combined, so every column is written. The raw columns
        // then come from getters that map to other fields.
        ContentValues values = s.toContentValues(false);
        values.putAll(s.toContentValues(true));
        values.put("parentUuid", s.getCodecs());
        values.put("duration", s.getFileSize());
        values.put("enc_fragment", s.isInitSegment());
        values.put("enc_data", s.getName2());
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
            // A record with a row id is updated by that id; one with a negative id (never stored)
            // is inserted.
            if (s.getSequence() >= 0) {
                row = r.update(ContentUris.withAppendedId(FragmentColumns.fragmentUri(getIdentifier()), s.getSequence()), values, null, null);
                CnCLogger logger = CnCLogger.Log;
                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    logger.info("updated records " + row);
                }
            } else {
                Uri result = r.insert(FragmentColumns.fragmentUri(getIdentifier()), values);
                if (result != null)
                    row = 1;
            }
        } catch (Exception e) {
            CnCLogger logger = CnCLogger.Log;
            if (logger.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                logger.error("failed updating fragment", e);
            }
        }
        // Any successful write, update or insert, adds one to the total, and a record whose
        // getState is 2 adds one to the video total.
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
        // Drops the cache. The next getSegmentsForDownload builds a new list and queries again.
        List<SegmentRecord> segments = this.segments;
        if (segments != null) {
            segments.clear();
            this.segments = null;
        }
    }

    public final void sendLicenseUpdate(Context context, boolean didFail) {
        Bundle extras = new Bundle();
        // The asset is parcelled into the extras through writeToParcel, together with the did_fail
        // flag.
        extras.putParcelable("notification_file", this);
        extras.putBoolean("did_fail", didFail);
        // The action name starts with this asset's identifier, so only the matching client's
        // receiver gets it.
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
        segments.clear();
    }

    @Override
    public void populateFastPlay(DeletionTag manifest, int index, boolean update, IEngVSegmentedFile.SegmentCallback progressCallback)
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
            base = urlString.substring(0, urlString.lastIndexOf("/"));
            String content = playlist.getGroupId();
            if (!TextUtils.isEmpty(content)) {
                // keep a local copy of the fast-play playlist
                String fileName = ("fp" + playlist.url.getPath()).replaceAll("/", "_");
                // The local file name is "fp" plus the playlist path with every slash made an
                // underscore: "/v/low/index.m3u8" becomes "fp_v_low_index.m3u8", placed in the
                // manifest folder.
                File file = new File(getManifestUrl() + fileName);
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                        sink.writeUtf8(content);
                        sink.flush();
                    }
                    // A raw type 10 row records the local copy of the playlist.
                    addFastPlaySubmanifest(playlist, fileName);
                } catch (IOException e) {
                    // A failed write is only printed, and the fragments are still processed.
                    e.printStackTrace();
                }
            }
        } else {
            base = "";
        }
        // Partial parse: index media entries at most, with no raw tags.
        List<FragDescriptor> list = parseManifestFragments(playlist, base, index);
        Object info = playlist.getTag();
        // The bandwidth comes from a VariantInfo tag; any other tag gives 0.
        int bandwidth = info instanceof VariantInfo ? ((VariantInfo) info).getBandwidth() : 0;
        // Update mode marks existing rows with fastplay 1; otherwise new rows with fastplay 2 are
        // inserted beside the normal ones.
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
            // Each descriptor must match exactly one row, or the totals differ and creation fails.
            if (updateFragmentRecords(list) != list.size()) {
                throw new AssetCreationFailedException(getUniqueKey(), "Could not update fastplay assets on asset");
            }
        } else if (addSegmentDescriptors(list, false, progressCallback) != list.size()) {
            throw new AssetCreationFailedException(getUniqueKey(), "Could not add fastplay fragments to asset");
        }
        if (hasKey) {
            DrmRefreshWorker.updateAssetUuid(CommonUtil.getAppContext(), getUniqueKey());
        }
    }

    // parses a "WIDTHxHEIGHT" resolution string
    public void setResolution(String resolution) {
        // A string without exactly one "x" separator leaves every field unchanged. Non-numeric
        // parts throw NumberFormatException.
        if (!TextUtils.isEmpty(resolution)) {
            String[] parts = resolution.split("x");
            if (parts.length == 2) {
                width = Integer.parseInt(parts[0]);
                height = Integer.parseInt(parts[1]);
                this.resolution = resolution;
            }
            CnCLogger logger = CnCLogger.Log;
            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                logger.debug("updated HLS asset resolution " + width + "x" + height);
            }
        }
    }

    /**
     * Sets expectedSize from the duration and bitrate, adds fixed rates for pending renditions,
     * and returns the playlist tag for insertRootManifest.
     */
    public final Object estimateExpectedSize(PlaylistInfo playlist, ManifestParserBase.ParseState result) {
        Object info = playlist.getTag();
        // The variant's resolution is used only when the asset has none yet.
        if (TextUtils.isEmpty(getResolution()) && info != null && info instanceof VariantInfo) {
            setResolution(((VariantInfo) info).getResolution());
        }
        long bitrate = this.bitrate;
        // Integer.MAX_VALUE is treated as an unknown bitrate and replaced by 51200 bytes per
        // second; any other bitrate is divided by 8.
        long bytesPerSecond = bitrate == 2147483647L ? 51200L : bitrate / 8L;
        // Only video playlists are estimated. Other types keep the current expectedSize, which
        // still gets the 1.2 factor below.
        if (playlist.getType() == 2) {
            expectedSize = this.summedDuration * bytesPerSecond;
            List<AssetInfo> renditions = result.pendingMedia;
            if (renditions != null && renditions.size() > 0) {
                for (AssetInfo rendition : result.pendingMedia) {
                    if (rendition.getContentState() == 4 || rendition.getContentState() == 5) {
                        // Pending renditions add 1024 bytes per second for states 4 and 5, and
                        // 64000 for state 3. At 2,000,000 bps for 600 s, one state 3 rendition
                        // gives 150,000,000 + 38,400,000, which the factor raises to 226,080,000.
                        expectedSize = expectedSize + this.summedDuration * 1024L;
                    } else if (rendition.getContentState() == 3) {
                        expectedSize = expectedSize + this.summedDuration * 64000L;
                    }
                }
            }
        }
        expectedSize *= 1.2;
        return info;
    }

    public List<ISegment> getKeySegments(Context context) {
        // Key segments are all rows of file type 7, raw or not.
        return querySegments2(context, "7", null);
    }

	/**
	 * Returns the folder part of ref relative to what it shares with base. Identical inputs, or a
	 * ref holding nothing but a file name after the shared part, give "".
	 */
	public String getRelativeSubfolder(String base_fixed, String ref_fixed) {
		String _base_fixed = !TextUtils.isEmpty(base_fixed) ? base_fixed : "";
		String _ref_fixed = !TextUtils.isEmpty(ref_fixed) ? ref_fixed : "";

		String _subfolders = "";
		CnCLogger logger = CnCLogger.Log;
		if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("base: "+_base_fixed);
		if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("ref: "+_ref_fixed);
		if (!_base_fixed.equals(_ref_fixed)) {
			if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("base and ref differ");

			try {
				URL _url = new URL(_ref_fixed);
				String _query = _url.getQuery();
				// The query and its "?" are cut off, so they never become part of a folder name.
				if (!TextUtils.isEmpty(_query))
					_ref_fixed = _ref_fixed.substring(0, _ref_fixed.lastIndexOf(_query) - 1);
			}
			catch (MalformedURLException e) {
				CnCLogger.Log.warn("");
			}

			if (!TextUtils.isEmpty(_base_fixed)) {
				String[] _base_parts = _base_fixed.split("/");
				String[] _ref_parts = _ref_fixed.split("/");

				StringBuilder _pfx = new StringBuilder();
				for (int i = 0; i < _base_parts.length && i < _ref_parts.length; ++i) {
					if (_base_parts[i].equals(_ref_parts[i])) {
						if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("COMMON ELEMENTS [" + i + "]: b= " + _base_parts[i] + ", r= " + _ref_parts[i]);
						_pfx.append(_base_parts[i]).append("/");
					}
				}
				if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("COMMON BASE: " + _pfx);
				// the base becomes the common parts only
				_base_fixed = _pfx.toString();
			}

			String _filename = _ref_fixed;
			// With that shared part removed, "c/seg1.m4s" leaves the subfolder "c".
			_filename = _filename.replace(_base_fixed, "");
			int _pos = _filename.lastIndexOf("/");
			if (_pos > -1) {
				if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("without_base [" + _filename + "] has subfolder in path");
				_subfolders = _filename.substring(0, _pos);
				if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("subfolders: "+_subfolders);
			}
		}
		return _subfolders;
	}

	/**
	 * Flush the fragment descriptors to the main segments list.
	 * This version interleaves the list such that audio/video segments
	 * are added alternately.
	 *
	 * @return the number of fragments added
	 * @throws AssetCreationFailedException when not all fragments could be added
	 */
	public final int flushFragments(List<FragDescriptor> frags, List<FragDescriptor> video_segs, List<FragDescriptor> other_segs, SegmentCallback callback) throws AssetCreationFailedException
	{
		// Appends others and videos to frags in alternation, inserts the whole list, then clears
		// all three lists. Entries already in frags, such as raw elements, stay first.
		int vctr = 0;
		int actr = other_segs.size();
		CnCLogger logger = CnCLogger.Log;
		if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) logger.info("Adding " + (actr + video_segs.size()) + " media segments.");
		int diff = actr - video_segs.size();
		// More videos than others: for 3 others and 5 videos the order is O0 V0 O1 V1 O2 V2 V3 V4.
		if (diff < 0) {
			for(int i=0;i<video_segs.size();i++) {
				if (i < other_segs.size())
					frags.add(other_segs.get(i));
				frags.add(video_segs.get(i));
			}
		} else if(diff > 0) {
			// More others than videos: the first diff others lead. For 5 others and 3 videos the
			// order is O0 O1 O2 V0 O3 V1 O4 V2.
			for(int i=0;i<other_segs.size();i++) {
				frags.add(other_segs.get(i));
				if (i >= diff)
					frags.add(video_segs.get(i-diff));
			}
		} else {
			for(int i=0;i<other_segs.size();i++) {
				frags.add(other_segs.get(i));
				frags.add(video_segs.get(i));
			}
		}
		if (frags.size() > 0) {
			// A short insert throws. The return value is the full count, raw rows included, which
			// downloadSegmentFrom adds to qctr to offset later rawIds.
			vctr = addSegmentDescriptors(frags, true, callback);
			if (vctr != frags.size())
				throw new AssetCreationFailedException(getUniqueKey(), "Could not add fragments to asset");
		}
		frags.clear();
		video_segs.clear();
		other_segs.clear();
		return vctr;
	}

	public final String resolveTemplatedUrl(String url) {
		// Playlist paths are built only for segment counts 6, 7 and 8. Any other value gives "".
		int segmentCount = this.getSegmentCount();
		if (segmentCount == 6) {
			return CommonUtil.createPlaylistPath(url, baseManifestUrl,
					getIdentifier(), getUniqueKey(), 6);
		} else if (segmentCount == 7) {
			return CommonUtil.createPlaylistPath(url, baseManifestUrl,
					getIdentifier(), getUniqueKey(), 7);
		} else if (segmentCount == 8) {
			return CommonUtil.createPlaylistPath(url, baseManifestUrl,
					getIdentifier(), getUniqueKey(), 8);
		}
		return "";
	}

	/**
	 * Returns the manifest, decompressing it from its stored form when needed.
	 * @return the manifest, or an empty string if there is none
	 */
	@Override
	public String getManifestUrl2() {
		// Returns the manifest text and decompresses it on first use, caching the result in
		// contentId.
		if (!TextUtils.isEmpty(contentId)) {
			return contentId;
		} else if (compressedManifest != null) {
			try {
				contentId = gunzip(compressedManifest);
			} catch (IOException e) {
				CnCLogger logger = CnCLogger.Log;
				if (logger.shouldLog(CommonUtil.CnCLogLevel.ERROR)) logger.error("Could not decompress manifest");
			}
		}
		return contentId != null ? contentId : "";
	}

	/**
	 * Points the base urls of the manifest and all its elements at the localhost placeholder.
	 */
	public final void rewriteToLocalhost(MediaPresentationDescription mediaPresentationDescription) {
		// Every base URL level, from the presentation down to each representation, is resolved
		// against the same placeholder prefix.
		String mpdPortReplacement = "{{REPLACE_WITH_LOCALHOST_PATH}}/";
		mediaPresentationDescription.resolveBaseUrls(mpdPortReplacement);
		for (Period period : mediaPresentationDescription.periods) {
			period.resolveBaseUrls(mpdPortReplacement);
			for (AdaptationSet adaptationSet : period.adaptationSets) {
				adaptationSet.resolveBaseUrls(mpdPortReplacement);
				if (adaptationSet.segmentInfo != null) {
					adaptationSet.segmentInfo.resolveBaseUrls(mpdPortReplacement);
				}
				for (Representation representation : adaptationSet.representations) {
					representation.resolveBaseUrls(mpdPortReplacement);
				}
			}
		}
	}


	/**
	 * Full DASH population. The manifest is walked as a tree of period, adaptation set,
	 * representation and segment base, with each element stored as a raw row that points to its
	 * parent. Media, init and license rows are collected per type, interleaved, and flushed in
	 * batches.
	 */
	@Override
	public void downloadSegmentFrom(MediaPresentationDescription toParse, int minBandwidth, int maxBandwidth, String baseUrlIgnored, SegmentCallback cb_android) throws AssetCreationFailedException {
		expectedSize = 0.0;
		long targetDuration = toParse.duration;
		long summedDuration = 0;
		CnCLogger logger = CnCLogger.Log;

		List<FragDescriptor> media_segs = new ArrayList<>();
		List<FragDescriptor> video_segs = new ArrayList<>();
		List<FragDescriptor> other_segs = new ArrayList<>();

		List<FragDescriptor> frags = media_segs;
		boolean drm_flag = false;
		int vctr = 0;
		int actr = 0;
		int tctr = 0;
		int auctr = 0;
		int sum_add_c = 0;
		boolean cancelled = false;
		long hbw = 0, abw = 0;

		for (Period period: toParse.periods) {
			// Sum of the period durations in milliseconds.
			summedDuration += period.durationSeconds;
		}

		long mpdDuration;
		// The manifest duration wins unless it is zero or less and the periods sum differs. With
		// target 0 and periods summing to 600000 ms, 600000 is used, giving 600 s below.
		if (summedDuration < targetDuration || (summedDuration > targetDuration && targetDuration > 0)) {
			mpdDuration = targetDuration;
		} else {
			mpdDuration = summedDuration;
		}
		mpdDuration /= 1000;

		// estimate bytes to download
		expectedSize = 0.0;
		for (Period period: toParse.periods) {
			long periodDuration = period.durationSeconds;
			// A period without its own duration is counted as the whole presentation.
			if (0 != periodDuration) {
				periodDuration /= 1000;
			} else {
				periodDuration = mpdDuration;
			}

			for (AdaptationSet set: period.adaptationSets) {
				for (Representation representation: set.representations) {
					// Every representation is counted, not only one per set. Video adds bandwidth
					// / 8 per second, audio double that, and text a flat 512 bytes per second. Two
					// video representations at 1M and 3M for 600 s give 75,000,000 + 225,000,000.
					if (set.contentType == 2) {
						expectedSize += representation.bandwidth / 8 * periodDuration;
					} else if (set.contentType == 3) {
						expectedSize += representation.bandwidth / 8 * periodDuration * 2;
					} else if (set.contentType == 5) {
						expectedSize += (512 * periodDuration);
					}
				}
			}
		}

		this.summedDuration = mpdDuration;

		// add the masterplaylist record
		FragDescriptor frag_desc = new FragDescriptor();
		// The presentation root gets rawId 0, and each period points to it through rawParent 0.
		frag_desc.raw = true;
		frag_desc.encrypted = false;
		frag_desc.keyUrl = toParse.schemeIdUri;
		frag_desc.rawData = toParse.getBaseUrl();
		frag_desc.encData = toParse.content;
		frag_desc.rawTag = toParse.name;
		frag_desc.rawId = 0;
		frags.add(frag_desc);

		// number of fragments already flushed, offsets the index of the following ones
		int qctr = 0;
		// sctr is the period index used as the first part of every subfolder spec.
		int sctr = 0;
		// DRM is handled only on API 18 or later; below that, protected content is marked
		// unsupported.
		boolean body = Build.VERSION.SDK_INT >= 18;
		for (Period period: toParse.periods) {
			// add period info to parent element (node)
			FragDescriptor prd_desc = new FragDescriptor();
			prd_desc.raw = true;
			prd_desc.encrypted = false;
			prd_desc.keyUrl = period.schemeIdUri;
			prd_desc.rawData = period.getBaseUrl();
			prd_desc.encData = period.content;
			prd_desc.rawTag = period.name;
			// rawId is this row's position in the overall insertion order: the rows still pending
			// in frags plus those already flushed (qctr).
			prd_desc.rawId = frags.size() + qctr;
			prd_desc.rawParent = 0;
			frags.add(prd_desc);

			// mpdDuration keeps growing by period, but after this point it only feeds the final
			// log line.
			mpdDuration += period.durationSeconds;

			for (AdaptationSet set: period.adaptationSets) {
				boolean set_protected = set.hasContentProtection();
				boolean set_widevine = set.hasWidevineProtection();
				String _set_pssh = set.getPsshData();

				// Subfolder spec: video in period 0 gives "0TEMPLATED_CNC_SUBFOLDER", and English
				// audio in period 1 gives "1/audio-enTEMPLATED_CNC_SUBFOLDER". The part after the
				// marker is added per segment.
				String unique_subfolder = sctr + "";
				if (set.contentType != 2) {
					unique_subfolder+= "/";
					if (set.contentType == 3)
						unique_subfolder+= "audio";
					else if (set.contentType == 5)
						unique_subfolder+= "text";
					else
						unique_subfolder+= "unknown";

					if (!TextUtils.isEmpty(set.lang)) {
						unique_subfolder+= "-"+set.lang;
					}
				}
				unique_subfolder+="TEMPLATED_CNC_SUBFOLDER";

				FragDescriptor sec_desc = new FragDescriptor();
				sec_desc.raw = true;
				sec_desc.encrypted = false;
				sec_desc.keyUrl = set.schemeIdUri;
				sec_desc.rawData = set.getBaseUrl();
				sec_desc.encData = set.content;
				sec_desc.rawTag = set.name;
				sec_desc.rawId = frags.size() + qctr;
				sec_desc.rawParent = prd_desc.rawId;
				if (!TextUtils.isEmpty(unique_subfolder))
					sec_desc.fileSubtype = unique_subfolder;
				frags.add(sec_desc);

				for (Representation representation: set.representations) {

					// The highest video and audio bandwidths are tracked for the log only.
					if (set.contentType == 2
							&& hbw < representation.bandwidth) {
						hbw = representation.bandwidth;
					} else if (set.contentType == 3
							&& abw < representation.bandwidth) {
						abw = representation.bandwidth;
					}

					FragDescriptor rep_desc = new FragDescriptor();
					rep_desc.raw = true;
					rep_desc.encrypted = false;
					rep_desc.keyUrl = representation.schemeIdUri;
					rep_desc.rawData = representation.getBaseUrl();
					rep_desc.encData = representation.content;
					rep_desc.rawTag = representation.name;
					rep_desc.rawId = frags.size() + qctr;
					rep_desc.rawParent = sec_desc.rawId;
					frags.add(rep_desc);

					// Every representation is expected to have a segment base, which is used
					// without a null check.
					Representation2 seg = representation.segmentBase;

					seg.setRepresentationId(representation.id);
					seg.setBandwidth(representation.bandwidth);

					// initialization record
					FragDescriptor init_desc = new FragDescriptor();
					init_desc.raw = true;
					init_desc.encrypted = false;
					init_desc.keyUrl = seg.schemeIdUri;
					init_desc.rawData = seg.getChildrenXml(true);
					init_desc.encData = seg.content;
					init_desc.rawTag = seg.name;
					// _my_sctr keeps the segment base row's rawId; every segment row of this
					// representation points to it.
					int _my_sctr = init_desc.rawId = frags.size() + qctr;
					init_desc.rawParent = rep_desc.rawId;
					frags.add(init_desc);

					// initialization section
					Initialization init = seg.getInitialization();
					int _init_sctr = -1;
					if (init != null) {
						FragDescriptor _init_desc = new FragDescriptor();
						_init_desc.raw = true;
						_init_desc.encrypted = false;
						_init_desc.keyUrl = init.schemeIdUri;
						_init_desc.rawData = init.getChildrenXml(true);
						_init_desc.encData = init.content;
						_init_desc.rawTag = init.name;
						_init_sctr = _init_desc.rawId = frags.size() + qctr;
						// The initialization element hangs under the segment base row, and its
						// rawId becomes the parent of the init segment row.
						_init_desc.rawParent = _my_sctr;
						frags.add(_init_desc);
					}
					final String init_url = seg.getInitializationUrl();

					// DRM - section
					if (body && (set_widevine || representation.hasWidevineProtection())) {
						// Widevine: the license row uses the init URL, falling back to the
						// initialization element's URL. It is added only when the license manager
						// version has bit 1 set.
						drmProtected = true;
						UUID widevine = UUIDS.WIDEVINE;
						drmSchemeId = widevine.toString();
						if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
							logger.debug("Content is widevine protected AS level: " + set_widevine);
							logger.debug("init url : " + init_url);
						}
						String _useUrl = init_url;
						if (init != null && TextUtils.isEmpty(init_url)) {
							_useUrl = init.getUrl();
							if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("Should use : " + _useUrl);
						}
						ILicenseManager lm = LicenseManager.getLicenseManagerForAsset(CommonUtil.getAppContext(), this);
						if (!TextUtils.isEmpty(_useUrl) && (lm.getVersion() & 1) > 0) {
							FragDescriptor frag = new FragDescriptor();
							frag.raw = true;
							frag.type = 7;
							frag.url = _useUrl;
							frag.encrypted2 = false;
							frag.rawId = -1;
							frag.rawData = widevine.toString();
							frag.flags = auctr;
							other_segs.add(frag);
							auctr++;
							drm_flag = true;
						}
					}
					else if (set_protected || representation.hasContentProtection())
					{
						// Any other protection marks the asset unsupported and records a type 7
						// row without a URL.
						if (logger.shouldLog(CommonUtil.CnCLogLevel.WARNING)) logger.warn("Content uses unsupported protection 1 drm_supported:" + body);
						drmProtected = true;
						unsupportedDrm = true;
						FragDescriptor frag = new FragDescriptor();
						frag.raw = true;
						frag.type = 7;
						frag.encrypted2 = false;
						frag.rawId = -1;
						frag.flags = auctr;
						other_segs.add(frag);
						auctr++;
					}

					// The init segment is a type 6 media row, so it is downloaded. It joins
					// other_segs, which flushFragments places before or between the videos.
					if (!TextUtils.isEmpty(init_url)) {
						if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("Got Initialization URL: "+init_url);
						frag_desc = new FragDescriptor();
						frag_desc.type = 6;
						if (seg.isSegmentTemplate()) {
							if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("isTemplated");
							frag_desc.fileSubtype = unique_subfolder + getRelativeSubfolder(seg.getSourceUrl(), init_url);
						} else {
							frag_desc.fileSubtype = unique_subfolder;
						}
						frag_desc.raw = false;
						frag_desc.encrypted = false;
						frag_desc.url = init_url;
						if (_init_sctr > -1)
							frag_desc.rawParent = _init_sctr;
						frag_desc.flags = auctr;
						other_segs.add(frag_desc);
						auctr++;
					}

					List<String> segmentUrls = seg.getSegmentUrls(period.durationMs());
					// Template and base segments: one media row per URL. Video takes vctr, audio
					// actr, text tctr and other types auctr, so segIndx interleaves types by
					// position; the fifth video and fifth audio segment both get 4.
					if (!seg.isSegmentList()) {
						for (String url : segmentUrls) {
							if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("Got Segment URL: "+url);
							FragDescriptor sd = new FragDescriptor();
							sd.type = set.contentType;
							if (seg.isSegmentTemplate()) {
								if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("isTemplated");
								sd.fileSubtype = unique_subfolder + getRelativeSubfolder(seg.getSourceUrl(), url);
							} else {
								sd.fileSubtype = unique_subfolder;
							}
							sd.raw = false;
							sd.encrypted = false;
							sd.url = url;
							_my_sctr = sd.rawParent = _my_sctr;
							if (set.contentType == 2) {
								sd.flags = vctr;
								video_segs.add(sd);
								vctr++;
							}
							else {
								if (set.contentType == 3) {
									sd.flags = actr;
									actr++;
								} else if (set.contentType == 5) {
									sd.flags = tctr;
									tctr++;
								} else {
									sd.flags = auctr;
									auctr++;
								}
								other_segs.add(sd);
							}
						}
					}
					else {
						int size = segmentUrls.size();
						// Segment lists: every entry keeps a raw row for rebuilding the manifest,
						// but a URL seen before, such as byte ranges of the same file, gets only
						// one download row.
						List<String> added = new ArrayList<>();
						for (int i = 0; i < size; ++i) {
							SegmentUrl url = seg.getSegmentUrlEntry(i);
							String sourceURL = url.getUrl();

							FragDescriptor frag = new FragDescriptor();
							frag.raw = true;
							frag.encrypted = false;
							frag.keyUrl = url.schemeIdUri;
							frag.rawData = sourceURL;
							frag.encData = url.content;
							frag.rawTag = url.name;
							frag.rawId = frags.size() + qctr;
							frag.rawParent = _my_sctr;

							// each distinct segment url is downloaded once
							if (!added.contains(sourceURL))
							{
								added.add(sourceURL);
								if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("Adding Segment URL: "+sourceURL);
								FragDescriptor sbfrag = new FragDescriptor();
								sbfrag.type = set.contentType;

								sbfrag.fileSubtype = unique_subfolder + getRelativeSubfolder(seg.getSourceUrl(), sourceURL);
								sbfrag.raw = false;
								sbfrag.encrypted = false;
								sbfrag.url = sourceURL;
								sbfrag.rawParent = _my_sctr;
								if (set.contentType == 2) {
									sbfrag.flags = vctr;
									video_segs.add(sbfrag);
									vctr++;
								}
								else {
									if (set.contentType == 3) {
										sbfrag.flags = actr;
										actr++;
									} else if (set.contentType == 5) {
										sbfrag.flags = tctr;
										tctr++;
									} else {
										sbfrag.flags = auctr;
										auctr++;
									}
									other_segs.add(sbfrag);
								}
							}
							frags.add(frag);
						}
					}

					// DRM - Representation
					final String rep_pssh = representation.getPsshData();
					// A representation pssh adds another license row under the same Widevine
					// conditions.
					if (!TextUtils.isEmpty(rep_pssh) && body
							&& (set_widevine || representation.hasWidevineProtection())) {
						if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("Representation set pssh: " + rep_pssh);
						ILicenseManager lm = LicenseManager.getLicenseManagerForAsset(CommonUtil.getAppContext(), this);
						drmProtected = true;
						UUID widevine = UUIDS.WIDEVINE;
						drmSchemeId = widevine.toString();
						if ((lm.getVersion() & 1) > 0) {
							FragDescriptor frag = new FragDescriptor();
							frag.raw = true;
							frag.type = 7;
							frag.url = rep_pssh;
							frag.encrypted2 = false;
							frag.rawId = -1;
							frag.rawData = widevine.toString();
							frag.flags = auctr;
							other_segs.add(frag);
							auctr++;
							drm_flag = true;
						}
					}

					// flush once the pending lists grow large
					if (frags.size() + video_segs.size() + other_segs.size() > 1000
																		&&
								(video_segs.size() + other_segs.size()) >= 8)
					{
						// Mid-set flush once more than 1000 rows are pending and at least 8 of
						// them are media. onDurationAvailable fires once, after more than 10 rows
						// have been inserted.
						sum_add_c += (video_segs.size() + other_segs.size());
						qctr += flushFragments(frags, video_segs, other_segs, cb_android);
						if (!cancelled) {
							if (qctr > 10) {
								cb_android.onDurationAvailable();
								cancelled = true;
							}
						}
					}
				}

				// The set-level pssh is handled after all of the set's representations.
				if (body && set_widevine && !TextUtils.isEmpty(_set_pssh)) {
					if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.debug("Adaptation set pssh: " + _set_pssh);
					ILicenseManager lm = LicenseManager.getLicenseManagerForAsset(CommonUtil.getAppContext(), this);
					drmProtected = true;
					UUID widevine = UUIDS.WIDEVINE;
					drmSchemeId = widevine.toString();
					if ((lm.getVersion() & 1) > 0) {
						FragDescriptor frag = new FragDescriptor();
						frag.raw = true;
						frag.type = 7;
						frag.url = _set_pssh;
						frag.encrypted2 = false;
						frag.rawId = -1;
						frag.rawData = widevine.toString();
						frag.flags = auctr;
						other_segs.add(frag);
						drm_flag = true;
						auctr++;
					}
				}

				// Everything pending is flushed after each adaptation set. The callback fires
				// once, after at least 8 media rows have been queued and more than 10 rows
				// inserted.
				sum_add_c += (video_segs.size() + other_segs.size());
				qctr += flushFragments(frags, video_segs, other_segs, cb_android);
				if (!cancelled) {
					if (sum_add_c >= 8) {
						if (qctr > 10) {
							cb_android.onDurationAvailable();
							cancelled = true;
						}
					}
				}
			}
			sctr++;
		}

		// add any remaining media records
		flushFragments(frags, video_segs, other_segs, cb_android);

		// Guarantees at least one onDurationAvailable call.
		if (!cancelled) {
			cb_android.onDurationAvailable();
		}

		if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) logger.info("MPD TargetDuration: " + targetDuration +
				" , SummedDuration: " + mpdDuration +
				expectedSize +
				" A/V bitrates: " + abw + "/" + hbw);

		// Clears the cached per-fragment weight so getAverageProgress derives it again from the
		// new fragment count.
		state2.bytesDownloaded.set(0.0);

		// Same DRM handling as prepareSegments: fetch now and mark failure with status 19, or hand
		// off to DrmRefreshWorker.
		if (drm_flag) {
			if (CommonUtil.getDiModule().getSettings().isDrmFailAsset()) {
				if (!hasSegments(CommonUtil.getAppContext())) {
					setStatus2(19);
					unregisterFile();
				}
			} else {
				DrmRefreshWorker.updateAssetUuid(CommonUtil.getAppContext(), getUniqueKey());
			}
		}
	}

	/**
	 * Create the segment list.
	 * @param context - interface to contextual information about the operating environment
	 * @return the segments to download
	 */
	@Override
	public synchronized SegmentRecord createSegmentList(Context context) {
		// The empty id set means no row is skipped when the cache is refilled.
		return getSegmentsForDownload(context, new HashSet<>());
	}

    /**
     * Reads the download error type of the asset from the database.
     * @param context The context whose content resolver is queried
     */
    public final void updateDownloadStatus(Context context){
        // Sets state from the asset row's errorType. A missing row sets 0, which ends the wait
        // loop in getSegmentsForDownload; a query failure leaves state unchanged.
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(Uri.parse(AssetColumns.AssetContentColumns.contentUri(getIdentifier())+"/cid/"+uuid), new String[]{
                    "_id",
                    "errorType"
            }, null, null, null);
            if (cursor !=null && cursor.moveToFirst()){
                int colIndex = cursor.getColumnIndex("errorType");
                state = Long.valueOf(cursor.getLong(colIndex)).intValue();
            }
            else {
                state = 0;
            }
        }catch(Exception e){
            if(CnCLogger.Log.shouldLog(CnCLogLevel.ERROR)) CnCLogger.Log.error( "Could not update download status",e);
        }
        finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * DASH fast-play. m is walked and rewritten; m2's periods are matched by index and its sets
     * and representations by equals. A representation also in m2 updates existing rows (fastplay
     * 1, fproots); one missing from m2 gets new rows (fastplay 2, fradded). m2 needs at least as
     * many periods as m.
     */
    @Override
    public void downloadSegmentRange(MediaPresentationDescription m, MediaPresentationDescription m2,
                                     int start, int end, int dccount, boolean onwifi,
                                     SegmentCallback segmentCallback) throws AssetCreationFailedException {
        // Now for each period either download the entire thing, or limit to the dccount next segments
        boolean mpdRewritten = false;
        boolean segmentsAdded = false;
        boolean requestTokenRefresh = false;
        if (m.periods == null || m.periods.isEmpty()){
            if(CnCLogger.Log.shouldLog(CnCLogLevel.WARN)) CnCLogger.Log.warn("MPD fastplay requested but no periods in manifest");
            return;
        }
        List<FragDescriptor> fproots = new ArrayList<FragDescriptor>();
        List<FragDescriptor> fradded = new ArrayList<FragDescriptor>();
        for(int i=0;i<m.periods.size();i++) {
            final Period mp = m.periods.get(i);
            final Period mp2 = m2.periods.get(i);
            for (AdaptationSet A : mp.adaptationSets) {
                AdaptationSet B = null;
                for(AdaptationSet BB: mp2.adaptationSets){
                    if(BB.equals(A)){
                        B = BB;
                        break;
                    }
                }
                boolean as_encrypted = A.hasContentProtection();
                boolean as_ms_encrypted = A.hasWidevineProtection();
                String as_pssh = A.getPsshData();
                // Same subfolder spec as downloadSegmentFrom, using the period index i.
                String subtype = "" + i;
                if (A.contentType != 2) {
                    String nm = (A.contentType == 3) ? "audio" : (A.contentType == 5) ? "text" : "unknown";
                    if (!TextUtils.isEmpty(A.lang))
                        nm = nm + "-" + A.lang;
                    subtype += "/" + nm;
                }
                subtype += "TEMPLATED_CNC_SUBFOLDER";
                boolean drm_supported = Build.VERSION.SDK_INT >= 18;
                for (Representation R1 : A.representations) {
                    Representation R = null;
                    if(B != null){
                        for(Representation RR:B.representations){
                            if(RR.equals(R1)){
                                R = RR;
                                break;
                            }
                        }
                    }
                    Representation2 Rx = R1.segmentBase;
                    Rx.setRepresentationId(R1.id);
                    Rx.setBandwidth(R1.bandwidth);
                    Initialization init = R1.segmentBase.getInitialization();
                    String url = R1.segmentBase.getInitializationUrl();
                    // License rows are made only for representations not in m2, and only when the
                    // license manager supports fetching.
                    if (drm_supported && (as_ms_encrypted || R1.hasWidevineProtection())&&R==null) {

                        drmProtected = true;
                        drmSchemeId = UUIDS.WIDEVINE.toString();
                        if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.debug("Content is widevine protected AS level: " + as_ms_encrypted);
                            CnCLogger.Log.debug("init url : " + url);
                        }
                        String licenseUrl = url;
                        if (init != null && TextUtils.isEmpty(url)) {
                            licenseUrl = init.getUrl();
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                                CnCLogger.Log.debug("Should use : " + licenseUrl);
                        }
                        ILicenseManager manager = LicenseManager.getLicenseManagerForAsset(CommonUtil.getAppContext(), this);
                        if (!TextUtils.isEmpty(licenseUrl) && (manager.getVersion() & 1) > 0) {
                            FragDescriptor frag = new FragDescriptor();
                            frag.raw = true;
                            frag.type = 7;
                            frag.url = licenseUrl;
                            frag.encrypted2 = false;
                            frag.rawId = -1;
                            frag.rawData = UUIDS.WIDEVINE.toString();
                            frag.retryCount = 2;
                            fradded.add(frag);
                            requestTokenRefresh = true;
                        }
                    } else if (as_encrypted || (R1.hasContentProtection() && R==null)) {
                        if(CnCLogger.Log.shouldLog(CnCLogLevel.WARN)) CnCLogger.Log.warn("Content uses unsupported protection 1 drm_supported:" + drm_supported);
                        drmProtected = true;
                        unsupportedDrm = true;
                        FragDescriptor frag = new FragDescriptor();
                        frag.raw = true;
                        frag.type = 7;
                        frag.encrypted2 = false;
                        frag.rawId = -1;
                        frag.retryCount = 2;
                        fradded.add(frag);
                    }
                    if (!TextUtils.isEmpty(url)) {
                        if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Got Initialization URL: " + url);
                        FragDescriptor frag = new FragDescriptor();
                        frag.type = 6;
                        if (R1.segmentBase.isSegmentTemplate()) {
                            if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.debug("isTemplated");
                            frag.fileSubtype = subtype + getRelativeSubfolder(R1.segmentBase.getSourceUrl(), url);
                        } else {
                            frag.fileSubtype = subtype;
                        }
                        frag.raw = false;
                        frag.encrypted = false;
                        frag.url = url;
                        // Rows for matched representations are updated as fastplay 1, new ones
                        // inserted as fastplay 2.
                        frag.retryCount = R==null?2:1;
                        // For non-template segment bases, the initialization element's source URL
                        // is set to the init URL.
                        if (!R1.segmentBase.isSegmentTemplate() && init!=null)
                            init.setSourceUrl(frag.url);

                        if (R==null) {
                            fradded.add(frag);
                        }
                        else {
                            fproots.add(frag);
                        }
                    }
                    // Now for the segments
                    if (!R1.segmentBase.isSegmentList()) {
                        // Now the segments of the video

                        String bUrl = R1.segmentBase.getSourceUrl();
                        // Template and base segments run from the first to the last index for the
                        // period's duration, each resolved against the segment base's source URL.
                        int lastSeg = R1.segmentBase.getLastSegmentIndex(mp.durationMs());
                        int iseg = R1.segmentBase.getFirstSegmentIndex();
                        int count = 0;
                        for (int seg = iseg; seg <= lastSeg; seg++) {
                            String segUrl = UrlUtil.resolve(bUrl,R1.segmentBase.getSegmentUrl(seg));
                            if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Got Segment URL: " + segUrl);
                            FragDescriptor frag = new FragDescriptor();
                            frag.type =  A.contentType;
                            if (R1.segmentBase.isSegmentTemplate()) {
                                if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.debug("isTemplated");
                                frag.fileSubtype = subtype + getRelativeSubfolder(R1.segmentBase.getSourceUrl(), segUrl);
                            } else {
                                frag.fileSubtype = subtype;
                                // The size is estimated as bandwidth times 5, so 1,000,000 gives
                                // 5,000,000, plus the init range when the init has no URL of its
                                // own. It reaches expectedSize because these are fast-play rows.
                                frag.byteLength = R1.bandwidth * 5;
                                if (init != null && url == null && init.rangeLength>=0)
                                    frag.byteLength += init.rangeLength;
                                m.ensureBaseUrl();
                            }
                            frag.raw = false;
                            frag.encrypted = false;
                            frag.url = segUrl;
                            frag.retryCount = R == null ? 2 : 1;
                            ++count;
                            // count rises before the test. With a dccount of 3, a new
                            // representation stores every segment but only the first two as
                            // downloadable, and the rest as raw. A matched representation updates
                            // exactly three and stops.
                            if (R == null) {
                                if (count >= dccount) {
                                    frag.raw = true;
                                }
                                fradded.add(frag);
                            }
                            else {
                                fproots.add(frag);
                                if (count >= dccount) break;
                            }
                        }
                        mpdRewritten = true;
                    }
                    else {
                        // Segment list
                        int maxIdx = R1.segmentBase.getSegmentCount(mp.durationMs());
                        // Segment lists: only distinct URLs are added, up to dccount. The first
                        // byte-range entry is also kept as lastPartial and added after the loop
                        // with an estimated size.
                        FragDescriptor lastPartial = null;
                        List<String> added = new ArrayList<String>();
                        int count = 0;
                        for (int seg = 0; seg < maxIdx; seg++) {
                            SegmentUrl segd = R1.segmentBase.getSegmentUrlEntry(seg);
                            String segUrl = segd.getUrl();
                            if ((segd.rangeStart > 0 || (segd.rangeLength > 0 && !TextUtils.isEmpty(segUrl))) && lastPartial ==null) {
                                lastPartial = new FragDescriptor();
                                lastPartial.type =  A.contentType;
                                lastPartial.fileSubtype = subtype + getRelativeSubfolder(R1.segmentBase.getSourceUrl(), segUrl);
                                lastPartial.raw = false;
                                lastPartial.encrypted = false;
                                lastPartial.url = segUrl;
                                lastPartial.retryCount = R==null?2:1;
                            }
                            if (!added.contains(segUrl)) {
                                if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Adding Segment URL: " + segUrl);
                                FragDescriptor frag = new FragDescriptor();
                                frag.type =  A.contentType;
                                frag.fileSubtype = subtype + getRelativeSubfolder(R1.segmentBase.getSourceUrl(), segUrl);
                                frag.raw = false;
                                frag.encrypted = false;
                                frag.url = segUrl;
                                frag.retryCount = R==null?2:1;
                                if (R == null) {
                                    fradded.add(frag);
                                }
                                else {
                                    fproots.add(frag);
                                }
                                // The entry's media is set to the URL so that the serialized
                                // manifest refers to it.
                                segd.setMedia(frag.url);
                                added.add(segUrl);
                                ++count;
                                if (count >= dccount) break;
                            }
                        }
                        if (lastPartial != null) {
                            lastPartial.byteLength = R1.bandwidth * 5;
                            if (init != null && url == null && init.rangeLength>=0)
                                lastPartial.byteLength += init.rangeLength;
                            m.ensureBaseUrl();
                            if (R == null) {
                                fradded.add(lastPartial);
                            }
                            else {
                                fproots.add(lastPartial);
                            }
                            mpdRewritten = true;
                        }
                        segmentsAdded = true;
                    }
                    String rep_pssh = R1.getPsshData();
                    if (!TextUtils.isEmpty(rep_pssh)) {
                        if (drm_supported && (as_ms_encrypted || R1.hasWidevineProtection()) &&R==null) {
                            if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Representation set pssh: " + rep_pssh);
                            ILicenseManager manager = LicenseManager.getLicenseManagerForAsset(CommonUtil.getAppContext(), this);
                            drmProtected = true;
                            drmSchemeId = UUIDS.WIDEVINE.toString();
                            if ((manager.getVersion() & 1) > 0) {
                                FragDescriptor frag = new FragDescriptor();
                                frag.raw = true;
                                frag.type = 7;
                                frag.url = rep_pssh;
                                frag.encrypted2 = false;
                                frag.rawId = -1;
                                frag.rawData = UUIDS.WIDEVINE.toString();
                                frag.retryCount = 2;
                                final CountDownLatch latch = new CountDownLatch(1);
                                fradded.add(frag);
                                requestTokenRefresh = true;
                            }
                        }
                    }
                    // A flush runs mid-representation once more than 1000 rows are pending.
                    if (fradded.size() + fproots.size() > 1000) {
                        flushFastPlay(fradded, fproots, segmentCallback);
                    }
                }
                if (drm_supported && as_ms_encrypted && !TextUtils.isEmpty(as_pssh)&&B == null) {
                    if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Adaptation set pssh: " + as_pssh);
                    ILicenseManager manager = LicenseManager.getLicenseManagerForAsset(CommonUtil.getAppContext(), this);
                    drmProtected = true;
                    drmSchemeId = UUIDS.WIDEVINE.toString();
                    if ((manager.getVersion() & 1) > 0) {
                        FragDescriptor frag = new FragDescriptor();
                        frag.raw = true;
                        frag.type = 7;
                        frag.url = as_pssh;
                        frag.encrypted2 = false;
                        frag.rawId = -1;
                        frag.rawData = UUIDS.WIDEVINE.toString();
                        frag.retryCount = 2;
                        fradded.add(frag);
                        requestTokenRefresh = true;
                    }
                }
                // Pending rows are flushed after each adaptation set, and once more after all
                // periods.
                flushFastPlay(fradded, fproots, segmentCallback);
            }
        }
        flushFastPlay(fradded, fproots, segmentCallback);
        // Rewriting to the placeholder happens only when segment rows were built from templates,
        // bases or byte ranges.
        if (mpdRewritten) {
            rewriteToLocalhost(m);
        }
        if (segmentsAdded) {
            m.ensureBaseUrl();
        }
        // The rewritten manifest overwrites "fastplay_manifest" in the asset folder. A write
        // failure is only printed.
        String xml = m.toXml();
        if (xml.length() > 0) {
            File ff = new File(getManifestUrl()+"fastplay_manifest");
            try {
                if (!ff.exists())
                    ff.createNewFile();
                try (BufferedSink sink = Okio.buffer(Okio.sink(ff))) {
                    sink.writeUtf8(xml);
                    sink.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (requestTokenRefresh) {
            DrmRefreshWorker.updateAssetUuid(CommonUtil.getAppContext(), getUniqueKey());
        }
    }

    @Override
    public URL getUrl() throws MalformedURLException {
        PermissionChecker val = new PermissionChecker();
        int result = val.checkAssetPermission(this.uuid);
        if (result == 1) {
            String sdkbase = VirtuosoContentBox.getSdkId();
            if (sdkbase != null) {
                sdkbase = resolveTemplatedUrl(sdkbase);
                return new URL(sdkbase);
            }
            else {
                if(CnCLogger.Log.shouldLog(CnCLogLevel.WARN)) CnCLogger.Log.warn( "http service base is null");
            }
        }
        return null;
    }

    @Override
    public String getManifestUrl() {
        if (!TextUtils.isEmpty(baseManifestUrl)) {
            if (!baseManifestUrl.endsWith("/")) {
                baseManifestUrl += "/";
            }
        }
        return baseManifestUrl;
    }

    /**
     * Updates existing rows for fast-play. Media rows are matched by URL, encrypted keys by URL
     * and IV, and license rows by URL; other raw entries are skipped. Returns the total number of
     * rows changed.
     */
    public final int updateFragmentRecords(List<FragDescriptor> fproots){
        ContentResolver res = CommonUtil.getDiModule().getContext().getContentResolver();
        Uri fragUri = FragmentColumns.fragmentUri(getIdentifier());
        int updated = 0;
        for(FragDescriptor frag:fproots) {
            int segRows = 0;
            String [] match = null;
            String where = null;
            if (!frag.raw) {
                if (frag.encrypted) {
                    match = new String[] {uuid, frag.url, frag.encData };
                    where = "parentUuid=? AND enc_fragment=1 AND assetUrl=? AND enc_data=?";
                }
                else {
                    match = new String[] {uuid, frag.url };
                    where = "parentUuid=? AND isRaw=0 AND assetUrl=?";
                }
            }
            else if (frag.type == 7) {
                match = new String[] {uuid, frag.url };
                where = "parentUuid=? AND isRaw=1 AND assetUrl=?";
            }
            else {
                // continue without matching anything
                continue;
            }
            ContentValues cv = new ContentValues();
            cv.put("fastplay", Integer.valueOf(frag.retryCount));
            cv.put("fpBitRate", Integer.valueOf(frag.priority));
            // Only a known positive size overwrites expectedSize.
            if (frag.byteLength > 0)
                cv.put("expectedSize", Long.valueOf(frag.byteLength));
            segRows = res.update(fragUri, cv, where, match);
            // A descriptor matching zero or two rows makes the total differ from the list size,
            // which callers treat as failure.
            updated += segRows;
            if (segRows != 1) {
                if(CnCLogger.Log.shouldLog(CnCLogLevel.WARN)) CnCLogger.Log.warn( "Fastplay segment update matched more than one segment!");
            }
        }
        // A fast-play change notification is sent once, and only if a row changed.
        if (updated > 0) {
            Uri wireless = Uri.parse("content://" + getIdentifier() + "/assets/fastplay");
            res.notifyChange(wireless,null);
        }
        return updated;
    }


    /**
     * This wrapper is handed to the URL callback. getByteRange returns the descriptor URL,
     * isInitSegment returns its encrypted flag and getCodecs returns the asset uuid. Every other
     * getter returns a fixed value.
     * Adapts a FragDescriptor to ISegment. Most getters return fixed values; isInitSegment and
     * getByteRange read the descriptor, which must be set first.
     */
    public static class FDWrapper implements ISegment {
        /**
         * Reused by addSegmentDescriptors for each descriptor in turn before it is passed to the
         * callback.
         */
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
     * Stores one row describing the root manifest entry for this asset. Tags other than
     * VariantStream and MediaRendition, or an empty line, insert nothing.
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
            // Type 2 is the default; a MediaRendition supplies its own content state instead.
            int definedType = 2;
            if(rootManifestInfo instanceof VariantStream)
            {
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
     * Reads the asset's status and allows fragment inserts only in the listed states. A missing
     * row, a null cursor or any other status returns false, which makes addSegmentDescriptors
     * insert nothing.
     */
    public final boolean canAddAsset(ContentResolver r)
    {
        boolean canAdd = false;
        Cursor c = null;
        try
        {
            //check that asset is in proper state for fragments bulk insert
            Uri getContent = Uri.parse(AssetColumns.AssetContentColumns.contentUri(this.getIdentifier()) + "/cid/" + this.uuid);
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
     * Inserts descriptors in windows of 250 after canAddAsset passes. Returns the number of rows
     * inserted; when addCountChanges is set, it also adds the counts to state2 and writes the
     * asset row.
     */
    public final int addSegmentDescriptors(List<FragDescriptor> fragments, boolean addCountChanges, IEngVSegmentedFile.SegmentCallback callback)
    {
        if(fragments == null)
        {
            throw new IllegalArgumentException("aFragments cannot be null");
        }
        Context context = CommonUtil.getDiModule().getContext();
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
            // Windows run [0,250), [250,500) and so on, so 600 descriptors are inserted as 250,
            // 250 and 100.
            int size = fragments.size();
            int count = 0;
            int threshold = 0;
            int mid = (250 < size) ? 250 : size;
            ContentProviderClient partialProvider = null;
            // URL rewriting through the callback happens only when a callback exists and reports
            // itself enabled.
            boolean useKeys = (callback != null) ? callback.isEnabled() : false;

            FDWrapper w = new FDWrapper();
            w.assetUuid = this.uuid;
            try
            {
                partialProvider = r.acquireContentProviderClient(this.getIdentifier());

                while(count < size)
                {
                    List<FragDescriptor> subset = fragments.subList(threshold, mid);
                    ContentValues[] bulkList = new ContentValues[subset.size()];
                    int t = 0;
                    int v = 0;
                    for(int k = 0; k < subset.size(); k++)
                    {
                        FragDescriptor descriptor = subset.get(k);
                        // Raw rows keep their URL. For media rows, a non-empty result from the
                        // callback replaces the descriptor's URL in the caller's list.
                        if(!descriptor.raw && useKeys)
                        {
                            w.descriptor = descriptor;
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
                            // Only non-raw rows count as fragments, and type 2 rows also as video.
                            t++;
                            if(subset.get(k).type == 2)
                            {
                                v++;
                            }
                        }
                    }
                    int rc = partialProvider.bulkInsert(FragmentColumns.fragmentUri(this.getIdentifier()), bulkList);
                    count += rc;
                    result += rc;
                    completeCount += t;
                    videoCount += v;
                    if(rc != bulkList.length)
                    {
                        //couldn't insert all the segments so stop processing.
                        CnCLogger l = CnCLogger.Log;
                        if(l.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        {
                            l.info("Could not add fragments for asset");
                        }
                        // A short insert ends the loop. result then holds fewer rows than the
                        // list, and callers detect the shortfall.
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
        if(addCountChanges)
        {
            // The counts come from each window's descriptors, not from the rows bulkInsert
            // accepted.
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
                List<ISegment> segments = getKeySegments(context);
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
                hasAllLicenses = (count == total);
                result = hasAllLicenses;
            }
            catch(Exception e)
            {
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
        // Column mapping for the asset row, mirrored by loadFromCursor. Several values come
        // through getters with unrelated names, for example bitrate through getTotalSize.
        ContentValues values = new ContentValues();

        values.put("assetId", getAssetId());
        values.put("currentSize", getCurrentSize());
        values.put("assetUrl", getLocalPath());
        values.put("description", getDescription());
        values.put("firstPlayTime", getStartTime());
        values.put("endWindow", getSizeBytes());
        values.put("startWindow", getDateAdded());
        values.put("eap", getTotalBytes());
        values.put("ead", getDownloadedBytes());
        values.put("customHeaders", getHeaders());
        values.put("adSupport", getAdSupport());
        values.put("subscribed", isPaused());
        values.put("autoCreated", isForced());
        values.put("hlsdownloadEncryptionKeys", isSegmented());
        values.put("hlsVersion", getKeyId());
        values.put("playlistType", getSegmentPath());
        values.put("hlsCodecs", getBaseDirectory());
        values.put("errorType", state);
        values.put("expectedSize", getExpectedSize());
        values.put("contentLength", getContentLength());
        values.put("filePath", getManifestUrl());
        values.put("uuid", getUniqueKey());
        values.put("pending", isAvailable());
        values.put("contentType", type);
        values.put("subContentType", version);
        values.put("completeTime", getExpiryTime());
        values.put("feedUuid", getTag());
        values.put("clientAuthority", getIdentifier());
        values.put("hlsFragmentCompletedCount", state2.completedCount2.get());
        values.put("hlsVideoFragmentCompletedCount", state2.errorCount.get());
        values.put("hlsFragmentCount", state2.completedCount);
        values.put("hlsVideoFragmentCount", state2.downloadCount);
        values.put("bitrate", getTotalSize());
        values.put("audio_bitrate", getSegmentDuration());
        values.put("resolution", getResolution());
        try
        {
            // The manifest is stored gzipped. If gzip fails, the plain text is stored and
            // loadFromCursor tells the two apart by the magic bytes.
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

        // The fraction is stored as raw double bits in an integer column.
        values.put("activePercentOfDownloads", Double.doubleToRawLongBits(getFractionComplete()));
        values.put("assetDownloadLimit", getRetryCount());

        values.put("fastplay", isFastPlay());
        values.put("fastPlayReady", isDirty());
        values.put("addedToQueue", deletable);

        return values;
    }

    @Override
    public int getSegmentCount() {
        // Version 4 is reported as 6; any other version is returned unchanged.
        return (version == 4) ? 6 : version;
    }

    @Override
    public double getExpectedSize() {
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
        if(segments == null)
        {
            segments = new ArrayList<SegmentRecord>(VirtuosoSegmentedFile.batchCapacity);
        }
        // The check runs only when the asset is available, fastPlay is set and dirty (fastPlayReady) is set.
        if(isAvailable() && fastPlay && dirty)
        {
            // Only version 8 assets go through the reset below.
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

                    // Counts normal (fastplay 0) media rows that are complete and no longer
                    // pending.
                    result = resolver.query(segmentQuery, new String[]{"_id"}, "isRaw=0 AND fastplay=0 AND errorType=10 AND pending=0", null, null);

                    if(result != null && result.getCount() == 0)
                    {
                        //seg history is empty, reset downloading state for fastplay refresh
                        ContentValues updateOnRefresh = new ContentValues();
                        // None found: every fast-play media row becomes pending again with unknown
                        // sizes, the completion counters and progress caches are zeroed, and the
                        // asset is saved.
                        updateOnRefresh.put("pending", 1);
                        updateOnRefresh.put("errorType", 1);
                        updateOnRefresh.put("expectedSize", -1);
                        updateOnRefresh.put("contentLength", -1);
                        resolver.update(segmentQuery, updateOnRefresh, "isRaw=0 AND fastplay!=0", null);

                        state2.errorCount.set(0);
                        state2.completedCount2.set(0);
                        state2.bytesTotal.set(0.0);
                        state2.bytesDownloaded.set(0.0);
                        CommonUtil.getDiModule().getAssetManager().updateAsset(this, true);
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
        // estimateSize uses this total as the denominator of its fragment ratio.
        return state2.completedCount;
    }

    @Override
    public void setSegmentCount(int count) {
        state2.completedCount2.set(count);
    }

    /**
     * Returns a list of the highest-bitrate level followed by the lowest. An empty input gives two
     * nulls.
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
     * Inserts a raw type 10 row pointing at the locally saved fast-play playlist. It is marked not
     * pending, so it is never downloaded.
     */
    public final void addFastPlaySubmanifest(PlaylistInfo playlist, String localPath)
    {
        Context context = CommonUtil.getDiModule().getContext();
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
        // The clock timestamp replaces the -1 placeholder written to completeTime above.
        long currentTime = clock.getDuration();
        cv.put("creationTime", currentTime);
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

    /**
     * Row values for addSegmentDescriptors, starting from buildSegmentValues' pending defaults.
     */
    public final ContentValues buildFragmentValues(FragDescriptor descriptor, Context context, ContentResolver resolver)
    {
        ContentValues entry = buildSegmentValues(descriptor.url);
        entry.put("duration", descriptor.duration);
        entry.put("enc_fragment", (descriptor.encrypted) ? 1 : 0);
        entry.put("enc_data", descriptor.encData);
        entry.put("enc_method", descriptor.encMethod);
        entry.put("isRaw", (descriptor.raw) ? 1 : 0);
        entry.put("rawTag", descriptor.rawTag);
        entry.put("rawData", descriptor.rawData);
        entry.put("fileType", descriptor.type);
        entry.put("fileSubtype", descriptor.fileSubtype);
        entry.put("rawAttribs", descriptor.keyUrl);
        // License rows always get rawParent -1, whatever the descriptor holds.
        entry.put("rawParent", (descriptor.type == 7) ? -1 : descriptor.rawParent);
        entry.put("rawId", descriptor.rawId);
        entry.put("containsAd", 0);
        if(descriptor.raw)
        {
            entry.put(
                    "pending",
                    0
            );
        }
        if(descriptor.type == 7)
        {
            if(descriptor.encrypted2)
            {
                //this is a DRM license
                entry.put("errorType", 10);    //mark complete so it isn't downloaded with a normal segment
                // Marked complete (errorType 10) so it is never picked up as a normal download.
                long currentTime = clock.getDuration();
                entry.put("creationTime", currentTime);
                entry.put("completeTime", currentTime);
            }
            else
            {
                // Otherwise errorType comes from the descriptor's rawParent, which stays 0 for the
                // license entries built here. hasSegments later sets these rows to 1 before
                // checkIntegrity fetches them.
                entry.put("errorType", descriptor.rawParent);
            }
        }
        entry.put("fastplay", descriptor.retryCount);
        entry.put("fpBitRate", descriptor.priority);
        // expectedSize comes from byteLength only for fast-play rows with a known positive length.
        if(descriptor.retryCount != 0 && descriptor.byteLength > 0)
        {
            entry.put("expectedSize", descriptor.byteLength);
        }
        // segIndx is the main sort key of the download and paged queries.
        entry.put("segIndx", descriptor.flags);
        return entry;
    }

    @Override
    public void replaceUrl(String proxyUrl, String fileUrl) {
        this.contentType2 = proxyUrl;
        this.assetKey = fileUrl;
    }


    /**
     * Returns a string containing a description of this {@link VirtuosoSegmentedFile}
     * @return A string representing this {@link VirtuosoSegmentedFile}
     */
    @Override
    public String toString() {
        return "VirtuosoSegmentedFile:[ asset: " + assetId + ", curr_size: " + downloadedSize.longValue() + ", expected_size: " +
                (long) expectedSize +
                ", frags: [ total: " + state2.completedCount + ", complete: " + state2.completedCount2.get() +
                "], videofrags: [ total: " + state2.downloadCount + ", complete: " + state2.errorCount.get() +
                "]]";
    }

    /**
     * Retrieves the segment for this asset by id
     * @param resolver the context
     * @param id the id
     * @return the segment
     */
    @Override
    public ISegment getSegment(Context resolver, int id){
        return findSegment(resolver, "_id=?", new String[]{Integer.toString(id)});
    }

    /**
     * Returns the DRM scheme id stored for this {@link VirtuosoAsset}
     * @return the stored DRM scheme id
     */
    @Override
    public String getLicenseUrl(){
        return this.drmSchemeId;
    }

    /**
     * Finds the segments of the given file types.
     * After the argument check the real implementation is in {@link #queryAllSegments(Context, String, String[])}
     *
     * @param resolver the context
     * @param fileType the filetype
     * @param subtype the subtype
     * @return the matching segments
     */
    public List<ISegment> querySegments2(Context resolver, final String fileType, final String subtype){
        // At least one of the two types must be given. The selection and arguments then follow
        // buildFileTypeSelection and buildSubtypeArgs.
        if(TextUtils.isEmpty(fileType) && TextUtils.isEmpty(subtype)){
            throw new IllegalArgumentException("Invalid types");
        }
        String selection = buildFileTypeSelection(fileType, subtype);
        String[] args = buildSubtypeArgs(fileType, subtype);
        return queryAllSegments(resolver, selection, args);
    }

    /**
     * Rebuilds the manifest URL of this asset from the given settings.
     *
     * @param context   the application context
     */
    @Override
    public void processResponse(ClientSettings settings, ConfigRegistry config, Context context) {
        String man = AssetFileHelper.buildFilePath(this, settings, config, context);
        this.setManifestUrl(man);
    }

    @Override
    public int getVariantCount() {
        // estimateSize uses this completed count as the numerator of its fragment ratio.
        return state2.completedCount2.get();
    }

    @Override
    public void flushSegments() {
        // The new estimate is never allowed below the downloaded bytes: if it is lower, 1.02 times
        // the downloaded bytes is used.
        double newEstimatedSize = this.sizeStats.estimateSize(this);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.debug("update expected size setting cur: " + expectedSize + " to new: " + newEstimatedSize);
        if (newEstimatedSize < this.downloadedSize.get()) {
            newEstimatedSize = this.downloadedSize.get() * 1.02;
        }
       this.expectedSize = newEstimatedSize;

    }

    /**
     * Adds fastplay fragments for the streams of the given manifest. The first chunks of each stream
     * are updated at the current bitrate, and copies at the other bitrates are inserted.
     * Errors are logged and not thrown on.
     *
     * @param downloadMarker           the parsed manifest
     * @param level                    the number of chunks taken from each stream
     * @param callback                 passed on when the fastplay fragments are inserted
     */
    @Override
    public void retrySegments(DownloadMarker downloadMarker,
                              int maxFragmentsInPlaylist,
                              int maxRecords,
                              int level,
                              boolean makeDependent,
                              IEngVSegmentedFile.SegmentCallback callback)
            throws AssetCreationFailedException {
        // Only the first level chunks of each stream are used. Any exception, including
        // AssetCreationFailedException, is logged and not passed on.
        AssetInfoWrapper asset = (AssetInfoWrapper) downloadMarker;
        List<StreamIndex> streamIndices = asset.getTracks();
        List<StreamIndex> videoStreamIndexes = new LinkedList<>();
        List<List<QualityLevel>> videoQualityLevels = new LinkedList<>();
        List<StreamIndex> audioStreamIndexes = new LinkedList<>();
        List<List<QualityLevel>> audioQualityLevels = new LinkedList<>();
        List<StreamIndex> textStreamIndexes = new LinkedList<>();
        List<List<QualityLevel>> textQualityLevels = new LinkedList<>();
        try {
            for (StreamIndex streamIndex : streamIndices) {
                if (streamIndex.getStreamType().equals("text")) {
                    textStreamIndexes.add(streamIndex);
                    textQualityLevels.add(this.selectQualityExtremes(streamIndex.getQualityLevels()));
                } else if (streamIndex.getStreamType().equals("video")) {
                    videoStreamIndexes.add(streamIndex);
                    videoQualityLevels.add(this.selectQualityExtremes(streamIndex.getQualityLevels()));
                } else if (streamIndex.getStreamType().equals("audio")) {
                    audioStreamIndexes.add(streamIndex);
                    audioQualityLevels.add(this.selectQualityExtremes(streamIndex.getQualityLevels()));
                }
            }
            List<FragDescriptor> frags = new ArrayList<>();
            List<FragDescriptor> fastFrags = new ArrayList<>();
            // Text streams are paired with the video bitrate, audio streams with the audio
            // bitrate.
            addFragments(videoStreamIndexes, videoQualityLevels, bitrate, frags, fastFrags, level);
            addFragments(audioStreamIndexes, audioQualityLevels, audioBitrate, frags, fastFrags, level);
            addFragments(textStreamIndexes, textQualityLevels, bitrate, frags, fastFrags, level);

            // update the fragments, then add the fastplay versions
            int rows =  updateFragmentRecords(frags);
            if(rows != frags.size()){
                throw new AssetCreationFailedException(getUniqueKey(), "Could not update fastplay assets on asset");
            }
            rows = addSegmentDescriptors(fastFrags, false, callback);
            if(rows != fastFrags.size()){
                throw new AssetCreationFailedException(getUniqueKey(), "Could not add fastplay fragments to asset");
            }
        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                CnCLogger.Log.error("Caught exception populating manifest.  Most likely this manifest is invalid.", e);
        }
    }

    // Helper for retrySegments: the first chunks of each stream at the given bitrate go to
    // manifestFrags, copies at up to two other bitrates of the stream go to fastFrags
    public final void addFragments(List<StreamIndex> streamIndices,
                              List<List<QualityLevel>> qualityLevels,
                              long bitrate,
                              List<FragDescriptor> manifestFrags,
                              List<FragDescriptor> fastFrags,
                              int maxRecords) {
        // Each stream must have at least maxRecords chunks and its two extreme levels. Otherwise
        // an exception ends the whole retrySegments call.
        for (int i = 0; i < streamIndices.size(); i ++) {
            StreamIndex streamIndex = streamIndices.get(i);
            List<QualityLevel> levels = qualityLevels.get(i);
            long maxBandwidth = levels.get(0).getBitrate();
            long medBandwidth = levels.get(1).getBitrate();
            long bandwidthForFragmentDrawn = -1;
            // A highest level equal to the current bitrate gets no copy. With levels of 3M and
            // 500k and a current 1M, copies at both 3M and 500k are added; with a current 3M, only
            // the 500k copy is added.
            if (maxBandwidth != bitrate) {
                bandwidthForFragmentDrawn = maxBandwidth;
            }
            long bandwidthForFragmentFastplay = -1;
            if (medBandwidth != bandwidthForFragmentDrawn && medBandwidth != bitrate) {
                bandwidthForFragmentFastplay = medBandwidth;
            }

            for (int j = 0; j < maxRecords; j ++) {
                Chunk seg = streamIndex.getChunks().get(j);
                FragDescriptor frag = buildFragment(seg, bitrate);
                // The current-bitrate rows are matched by URL in updateFragmentRecords and tagged
                // with fastplay 1.
                frag.priority=(int)bitrate;
                frag.retryCount=1;
                manifestFrags.add(frag);
                if (bandwidthForFragmentDrawn > 0) {
                    FragDescriptor frag2 = buildFragment(seg, bandwidthForFragmentDrawn);
                    frag2.priority=(int)bandwidthForFragmentDrawn;
                    frag2.retryCount=2;
                    fastFrags.add(frag2);
                }
                if (bandwidthForFragmentFastplay > 0) {
                    FragDescriptor frag3 = buildFragment(seg, bandwidthForFragmentFastplay);
                    frag3.priority=(int)bandwidthForFragmentFastplay;
                    frag3.retryCount=2;
                    fastFrags.add(frag3);
                }
            }
        }
    }

    /**
     * Write this object into a Parcel.
     *
     * @param dest Parcel object in which the object should be written
     * @param flags additional flags with which the object should be written
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match readFromParcel exactly. The manifest is compressed here when no
        // compressed copy exists yet.
        super.writeToParcel(dest, flags);
        writeNullableString(dest, baseManifestUrl);
        dest.writeInt(state2.completedCount);
        dest.writeInt(state2.downloadCount);
        dest.writeInt(state2.completedCount2.get());
        dest.writeInt(state2.errorCount.get());
        dest.writeLong(bitrate);
        dest.writeLong(audioBitrate);
        writeNullableString(dest, resolution);
        if (compressedManifest == null) {
            try {
                compressedManifest = gzip(getManifestUrl2());
            } catch (IOException e) {
            }
        }
        dest.writeInt(compressedManifest.length);
        dest.writeByteArray(compressedManifest);
        dest.writeLong(targetDuration);
        int comp = 1;
        if (!complete) {
            comp = 0;
        }
        dest.writeInt(comp);
        writeNullableString(dest, assetKey);
        writeNullableString(dest, contentType2);
        writeNullableString(dest, baseUrl);
        dest.writeInt(width);
        dest.writeInt(height);
        int n = drmProtected ? 1 : 0;
        dest.writeInt(n);
        int n2 = this.unsupportedDrm ? 1 : 0;
        dest.writeInt(n2);
        int n3 = this.hasAllLicenses ? 1 : 0;
        dest.writeInt(n3);
        writeNullableString(dest, this.drmSchemeId);
        dest.writeLong(summedDuration);
        dest.writeInt(state2.errorCount2.get());
    }

    public int getCompleteCount(ContentResolver cr) {
        // Only the resolver's presence is checked; the count is the in-memory completedCount2.
        if (cr ==  null) {
            throw new IllegalArgumentException("Invalid cr");
        }
        return state2.completedCount2.get();
    }

    /**
     * Creates a query result over the segments of this asset
     *
     * @param context  the application context
     * @param selection the selection
     * @param selectionArgs the selection arguments
     * @return the query result
     */
    @Override
    public SegmentIterator queryPendingSegments(Context context, String selection, String[] selectionArgs) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid Context");
        }
        // Same paged iterator as querySegments, with a caller-chosen filter.
        return new SegmentQueryResult(this, context, this.getIdentifier(), selection, selectionArgs);
    }

    /**
     * Resets the license state of the segments of this {@link VirtuosoSegmentedFile} and fetches new DRM licenses
     *
     * @param context the application context
     * @return true if new licenses were fetched, false otherwise
     */
    @Override
    public boolean hasSegments(Context context) {
        // Forces a full license refetch. Every key row is reset to errorType 1 (pending), the
        // cached flag is cleared, and checkIntegrity runs again.
        if(Build.VERSION.SDK_INT < 18){
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Not refreshing licenses API is less than 18");
            return false;
        }
        this.hasAllLicenses = false;
        try {
            for (ISegment s : getKeySegments(context)) {
                SegmentRecord sr = (SegmentRecord) s;
                sr.setBitrate(1);
                sr.update(context, false);
            }
        } catch (Exception ex) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
                CnCLogger.Log.warn("Could not refresh DRM licenses - failed on reseting state for asset " + this.getAssetId());
        }

        boolean didFetchNewLicenses = checkIntegrity(context);
        if (!didFetchNewLicenses) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
                CnCLogger.Log.warn("Could not fetch new licenses ");
        }
        // On success, an asset that was held at status 19 after a DRM failure returns to status 1,
        // is saved, and observers are notified.
        if (didFetchNewLicenses && getDownloadState() == 19) {
            setStatus2(1);
            CommonUtil.getDiModule().getAssetManager().updateAsset(this,false);
            CommonUtil.getDiModule().getAssetManager().getNotifier().notifyAssetChanged(getType());
        }
        return didFetchNewLicenses;
    }

    /**
     * Sets the stored remote URL for this {@link VirtuosoSegmentedFile}
     * @param url The remote URL of this {@link VirtuosoSegmentedFile}
     */
    @Override
    public void setManifestUrl(String url) {
        this.baseManifestUrl = url;
    }

    /**
     * Estimates the total size of an asset from the segment statistics of each file type.
     */
    public static class SegmentSizeStats {
        /**
         * Statistics per file type, kept between calls so repeated estimates reuse the objects.
         */
        public HashMap<Integer, SizeData> sizeData;
        public double estimatedSize;
        public long lastCalcTime = 0L;
        /**
         * -1 until read from the progress update setting on first use.
         */
        public long refreshInterval = -1L;
        /**
         * Fair single-permit lock. Only one thread recalculates at a time, and the others get
         * file.expectedSize.
         */
        public final Semaphore calcLock = new Semaphore(1, true);
        public boolean estimateTrusted = false;
        /**
         * Counts consecutive checks where size progress is high but fragment progress lags. After
         * ten such checks, a recalculation is forced.
         */
        public int staleCount = 0;

        /**
         * Returns the estimated size of the file. The statistics are read again once the last
         * estimate is older than the refresh interval, or the download runs past the estimate.
         */
        public double estimateSize(VirtuosoSegmentedFile file) {
            // Returns a size estimate, recalculating from the database at most once per refresh
            // interval, with exceptions, and smoothing large jumps against expectedSize.
            if (this.refreshInterval < 0L) {
                this.refreshInterval = CommonUtil.getDiModule().getSettings().getProgressUpdateTime();
            }
            if (estimatedSize <= 0.0) {
                estimatedSize = file.expectedSize;
            }
            double percentComplete = file.downloadedSize.get() / file.expectedSize;
            // Completed fragments over total fragments: 30 of 100 gives 0.3.
            double fragmentRatio = (double) file.getVariantCount() / file.getQualityLevel();
            long lastCalc = lastCalcTime;
            boolean recalculate = true;
            if (lastCalc != 0L) {
                long currentTimeMillis = System.currentTimeMillis();
                // A non-positive setting falls back to 10 seconds.
                long interval = this.refreshInterval <= 0L ? 10000L : this.refreshInterval;
                // a recent estimate is kept, unless the download is nearly complete by size but not by
                // fragments for more than ten checks, or has gone past the estimate
                recalculate = !(lastCalc >= currentTimeMillis - interval
                        && (!(percentComplete > 0.95) || !(fragmentRatio < 0.6) || ++staleCount <= 10)
                        && !(percentComplete > 1.0));
            }
            // A recent estimate is kept unless the download has passed it (above 100%) or has sat
            // above 95% by size and below 60% by fragments for more than ten checks.
            if (recalculate) {
                if (!this.calcLock.tryAcquire()) {
                    return file.expectedSize;
                }
                staleCount = 0;
                Context context = CommonUtil.getAppContext();
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = null;
                try {
                    // The counts query returns file type and total rows per type for this asset.
                    cursor = contentResolver.query(Uri.parse(FragmentColumns.fragmentCountsUri(CommonUtil.getClientPackage(context))
                            + file.getUniqueKey()), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        if (sizeData == null) {
                            sizeData = new HashMap<>();
                        }
                        do {
                            int fileType = cursor.getInt(0);
                            SizeData data = sizeData.get(fileType);
                            if (data == null) {
                                // An existing entry is reset and reused, which keeps its last
                                // calculatedSize.
                                data = new SizeData(fileType, cursor.getInt(1));
                            } else {
                                data.reset();
                                data.totalCount = cursor.getInt(1);
                            }
                            sizeData.put(fileType, data);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                        CnCLogger.Log.error("problem refreshCursor for [" + file.getUniqueKey() + "]", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    // Without counts there is nothing to calculate, so the lock is released and
                    // expectedSize returned.
                    if (sizeData == null) {
                        this.calcLock.release();
                        return file.expectedSize;
                    }
                }

                Cursor statsCursor = null;
                try {
                    statsCursor = contentResolver.query(Uri.parse(FragmentColumns.fragmentSizeInfoUri(CommonUtil.getClientPackage(context))
                            + file.getUniqueKey()), null, null, null, null);
                    if (statsCursor != null && statsCursor.moveToFirst()) {
                        do {
                            int fileType = statsCursor.getInt(0);
                            int status = statsCursor.getInt(1);
                            SizeData data = sizeData.get(fileType);
                            // Status 10 rows give the completed count, average size and current
                            // bytes. Status 2 rows give the pending count and average expected
                            // size. Each type must already appear in the counts query.
                            if (status == 10) {
                                data.completeCount = statsCursor.getInt(2);
                                data.averageSize = statsCursor.getDouble(3);
                                data.currentSize = statsCursor.getDouble(5);
                            } else if (status == 2) {
                                data.averageExpectedSize = statsCursor.getDouble(4);
                                data.pendingCount = statsCursor.getInt(2);
                            }
                            sizeData.put(fileType, data);
                        } while (statsCursor.moveToNext());
                    }
                } catch (Exception e) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                        CnCLogger.Log.error("problem refreshCursor for [" + file.getUniqueKey() + "]", e);
                } finally {
                    if (statsCursor != null && !statsCursor.isClosed()) {
                        statsCursor.close();
                    }
                }

                HashMap<Integer, SizeData> allData = sizeData;
                if (allData != null && !allData.isEmpty()) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.info("starting size calc ++++++++++++++++++++++++++++++++ ");
                    boolean missingType = false;
                    double total = 0.0;
                    for (SizeData data : sizeData.values()) {
                        double size = data.calculateSize();
                        // A type whose calculated size is 1 byte or less counts as missing.
                        if (size <= 1.0) {
                            missingType = true;
                        }
                        total += size;
                    }
                    if (missingType) {
                        if (!estimateTrusted) {
                            // Without an accepted earlier estimate, missing types discard the
                            // total unless canTrustEstimate returns true. With one, a lower total
                            // is discarded unless canTrustEstimate returns true.
                            if (!(estimateTrusted = canTrustEstimate(file))) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.info("not using estimate, missing type(s)");
                                total = 0.0;
                            }
                        } else if (!canTrustEstimate(file) && total < estimatedSize) {
                            total = 0.0;
                        }
                    }
                    // Only a positive total replaces the estimate and restarts the interval.
                    if (total > 0.0) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.info("size result " + total);
                        estimatedSize = total;
                        lastCalcTime = System.currentTimeMillis();
                        estimateTrusted = true;
                    }
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.info("ending size calc ----------------------------------- ");
                }
                this.calcLock.release();
            }
            double previous = estimatedSize;
            double expected = file.expectedSize;
            double ratio = previous / expected;
            // A result more than 1.5 times, or less than 0.6 times, expectedSize is moved halfway
            // toward it: 300 MB against 100 MB becomes 200 MB. The field keeps the moved value, so
            // each call halves the remaining gap.
            if (ratio > 1.5 || ratio < 0.6) {
                estimatedSize = previous - (previous - expected) / 2.0;
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.info("smoothing new estimated size due to change in size from previous estimate with ratio: "
                            + ratio);
            }
            return estimatedSize;
        }

        /**
         * Decides whether an estimate can be used although some file types have no size yet.
         */
        public boolean canTrustEstimate(VirtuosoSegmentedFile file) {
            // Decides whether missing types can be ignored. At most one type may be missing, and
            // it must be small or the download nearly complete.
            int totalFragments = file.state2.completedCount;
            double percentComplete = file.downloadedSize.get() / file.expectedSize;
            boolean trustedWithSeveralMissing = false;
            boolean trusted = true;
            int missingTypes = 0;
            for (SizeData data : sizeData.values()) {
                if (data.calculatedSize <= 1.0) {
                    int fileType = data.fileType;
                    int category = 4;
                    // Type 9 maps to category 4, types 2 and 3 to 2, types 4 and 5 to 1. Every
                    // other type is category 0 and is ignored.
                    if (fileType != 9) {
                        if (fileType != 2 && fileType != 3) {
                            if (fileType != 4 && fileType != 5) {
                                category = 0;
                            } else {
                                category = 1;
                            }
                        } else {
                            category = 2;
                        }
                    }
                    if (category > 0) {
                        if (category < 3 && (category <= 2 || data.totalCount != 1)) {
                            float proportion = (float) data.totalCount / totalFragments;
                            double share = proportion;
                            // A missing type is ignored if it holds under 10% of the fragments,
                            // under 25% once past 75% complete, or at any share past 98%. Text
                            // with 20 of 1000 fragments passes; audio with 300 of 1000 at 50% does
                            // not.
                            if (share < 0.1 || percentComplete > 0.75 && share < 0.25 || percentComplete > 0.98) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.info("trusting estimate as current complete % high");
                                trusted = true;
                            } else {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.info("Not trusting estimate on proportion / percentage: " + proportion + " / " + percentComplete);
                                trusted = false;
                            }
                        } else {
                            // A missing type 9 always makes the result false.
                            trusted = false;
                        }
                        missingTypes++;
                    }
                }
            }
            // Two or more missing types always give false.
            return missingTypes <= 1 ? trusted : trustedWithSeveralMissing;
        }

        /**
         * Segment counts and sizes of one file type.
         */
        public class SizeData {
            public int completeCount;
            public int pendingCount;
            public double averageSize;
            public double currentSize;
            public double averageExpectedSize;
            public double calculatedSize;
            public int fileType;
            public int totalCount;

            public SizeData(int fileType, int totalCount) {
                this.fileType = fileType;
                this.totalCount = totalCount;
            }

            /**
             * Adds the expected size of the segments not yet complete to the current size.
             */
            public double calculateSize() {
                // Current bytes plus an estimate for the rest. With 100 total, 40 complete and 10
                // pending, the 50 unknown at an average of 1 MB add 50 MB and the 10 pending at
                // 1.2 MB add 12 MB, so 40 MB of current bytes become 102 MB.
                double size = currentSize;
                int remaining = totalCount - completeCount;
                int pending = this.pendingCount;
                int unknown = remaining - pending;
                if (unknown > 0) {
                    // A single unknown segment is estimated by the average expected size instead
                    // of the completed average.
                    if (unknown == 1) {
                        size += this.averageExpectedSize;
                    } else if (this.averageSize > 0.0) {
                        size += unknown * this.averageSize;
                    } else if (this.averageExpectedSize > 0.0) {
                        size += unknown * this.averageExpectedSize;
                    }
                }
                if (pending > 0) {
                    if (this.averageExpectedSize > 0.0) {
                        size += pending * this.averageExpectedSize;
                    }
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug(" calculated size: " + Math.max(size, 0.0) + " for filetype: " + fileType);
                // The result is cached in calculatedSize, which canTrustEstimate reads, so this
                // must run first, as estimateSize ensures.
                return calculatedSize = Math.max(size, 0.0);
            }

            /**
             * Clears the statistics but keeps fileType and the last calculatedSize.
             */
            public void reset() {
                totalCount = 0;
                completeCount = 0;
                pendingCount = 0;
                averageSize = 0.0;
                currentSize = 0.0;
                averageExpectedSize = 0.0;
            }

            @Override
            public String toString() {
                return new String("FT: " + fileType + " tot: " + totalCount + " comp: " + completeCount + " avg: " + averageSize
                        + " avgEx: " + averageExpectedSize + " cur: " + currentSize);
            }
        }
    }

    /**
     * This class contains the logic for tracking metadata about a local fragment
     * on the parent manifest.  This container is used to track progress on the
     * parent asset and to track the state of fragments as they download.
     *
     */
    public static class VirtuosoFileSegment implements SegmentRecord
    {
        /**
         * The owning asset's key. getUri checks permission against it, getCodecs returns it, and
         * setLocalPath overwrites it.
         */
        public String parentId;
        /**
         * Holds the asset's identifier, used to build the fragment table URI for updates.
         */
        public String parentFilePath;
        /**
         * The asset's manifest folder, used by reset as the root of the local file path.
         */
        public String parentAssetUrl;

        public PlaybackTimer fragmentStore;

        /**
         * The parent's shared counters: flush adds to completedCount2, and the progress helpers
         * read completedCount.
         */
        public SegmentedFileState parentState;
        /**
         * The parent's downloadedSize. updateCurrentSize adds each size change to it.
         */
        public CommonUtil.AtomicDouble parentProgress;

        public String filePath = null;   /** The local file url     */
        public String assetUrl = null;   /** The remote file url    */
        public int segmentId = -1;       /** Important for uri      */
        /**
         * -1 while unknown; fractionOfSegment returns 0 until it is positive.
         */
        public double expectedSize = -1F;
        public double contentLength = -1F;
        public double currentSize = 0F;
        /**
         * Download status of the row: 1 is pending and 10 complete, with other values from
         * failures. getIndex and setBitrate read and write it.
         */
        public int errorType;
        /**
         * Whether the row still waits to download. isEncrypted returns it and setLive sets it.
         */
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
        /**
         * File type of the row, returned by getState.
         */
        public int fileType2;
        public String fileSubtype;
        public String mimeType;
        public int fastplay;

        public boolean complete = false;            /** flag to indicate if download is complete    */

        public Double lastPercentContribution = new Double(0);   // percent the fragment has contributed to the overall file percentage
        /**
         * 0 means not an ad, 1 an ad and 2 stored (isStored). setComplete always sets 1 and
         * setPlayable always sets 2, whatever their arguments.
         */
        public int containsAd;
        public int fpBitRate;
        /**
         * The segIndx value, returned by getBandwidth.
         */
        public int segmentIndex;


        /**
         * Builds a segment for a descriptor that has no row yet: its id is -1 and its status 1.
         * Only non-raw descriptors are marked pending.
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

        /**
         * Reads one fragment row. The cursor must contain every column named here, so the queries
         * here use a null projection.
         */
        public VirtuosoFileSegment(Cursor c, VirtuosoSegmentedFile vf)
        {
            this.parentId = vf.getUniqueKey();
            this.parentAssetUrl = vf.getManifestUrl();
            this.parentFilePath = vf.getIdentifier();
            this.parentState = vf.state2;
            this.parentProgress = vf.downloadedSize;
            CommonUtil.AtomicDouble fileProgress = vf.currentProgress;
            this.fragmentStore = vf.clock;

            assetUrl = c.getString(c.getColumnIndex("assetUrl"));
            filePath = c.getString(c.getColumnIndex("filePath"));
            segmentId = c.getInt(c.getColumnIndex("_id"));
            expectedSize = c.getLong(c.getColumnIndex("expectedSize"));
            contentLength = c.getLong(c.getColumnIndex("contentLength"));
            currentSize = c.getLong(c.getColumnIndex("currentSize"));
            errorType = (int) c.getLong(c.getColumnIndex("errorType"));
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
            // Stored as raw double bits in an integer column and restored here.
            lastPercentContribution = Double.longBitsToDouble(c.getLong(c.getColumnIndex("lastPercentContribution")));

            containsAd = c.getInt(c.getColumnIndex("containsAd"));
            fastplay = c.getInt(c.getColumnIndex("fastplay"));
            fpBitRate = c.getInt(c.getColumnIndex(("fpBitRate")));
            segmentIndex = c.getInt(c.getColumnIndex(("segIndx")));
        }

        public static String[] splitSubfolders(String str)
        {
             // Splits on the marker, dropping trailing empty parts: "0TEMPLATED_CNC_SUBFOLDER"
             // gives just "0", and an empty string gives no parts.
             return !TextUtils.isEmpty(str) ? str.split("TEMPLATED_CNC_SUBFOLDER") : new String[0];
        }

        public static String buildSubfolderPath(String mimetype)
        {
            // Joins the first two parts with "/". A single part is used alone, and an empty spec
            // gives null.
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

        /**
         * Copies a record's values into this segment, using the same getter-to-field mapping as
         * toContentValues, and writes them to this segment's own row id.
         */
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
                // Anything other than exactly one updated row is logged as a warning.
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
        public boolean update(Context context, boolean skipLargeColumns)
        {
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
            return recs > 0;
        }

        @Override
        public int getIndex()
        {
            // getIndex returns the download status, not a position; callers compare it with 10 for
            // complete and 1 for pending.
            return errorType;
        }

        @Override
        public void setPlayable(boolean playable)
        {
            containsAd = 2;
        }

        @Override
        public boolean isAd()
        {
            return (containsAd == 1);
        }

        @Override
        public void setAd(boolean ad)
        {
            containsAd = ad ? 1 : 0;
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
        public String getAssetId()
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
            // Each call checks the file's real length and pushes any difference into the parent's
            // progress.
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
            // Sets the current size, moving the parent's progress, then recomputes this segment's
            // contribution.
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
            // Builds the local path from the remote URL, row id, parent folder and subtype spec.
            // Encrypted rows get a key file path, and fastplay 2 rows go under "fp".
            this.setUrl(buildSegmentFilePath(this.assetUrl, this.segmentId, this.parentAssetUrl, this.fileSubtype, this.encrypted, this.fastplay, this.isAd()));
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
            // Returns the fixed part of the subtype spec: "1/audio-enTEMPLATED_CNC_SUBFOLDERx"
            // gives "1/audio-en".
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
            // True only for a fast-play row whose expected size is known.
            boolean ret = false;
            if (this.fastplay > 0)
            {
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
            final int permission = new PermissionChecker().checkAssetPermission(parentId);
            // Do not return the file path if not allowed
            if (permission != 1)
            {
                // Any permission result other than 1 hides the local path.
                return null;
            }
            else
            {
                return filePath;
            }
        }

        @Override
        public void flush() {
            this.completeTime = this.fragmentStore.getDuration();
            this.errorType = 10;
            this.pending = false;
            this.complete = true;

            // A known expected size becomes the current size, so the rest of the segment is added
            // to the parent's progress.
            if (this.expectedSize > -1F)
                this.updateCurrentSize(this.expectedSize);

            this.parentState.completedCount2.incrementAndGet();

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
            // True for any fast-play row, mode 1 or 2.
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
            // True only for rows that exist for fast-play alone (mode 2).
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
                if (completeTime > 1)   // save completeTime only once it is set
                {
                    // A completeTime of 1 or less, including the -1 placeholder, is left out so
                    // the stored value is kept.
                    f.put("completeTime", completeTime);
                }
            }
            return f;
        }

        // used for determining % download of parent
        public double computeParentFraction()
        {
            // Parent share = fraction of this segment times the weight of one fragment. Half done
            // with 200 fragments gives 0.5 * 0.005 = 0.0025.
            final double segmentFraction = fractionOfSegment();
            final double segmentWeight = getAverageProgress(this.parentState);
            final double onePercentOfSegment = getProgress(this.parentState);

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
            // The net effect is that lastPercentContribution equals the current share, which
            // toContentValues stores.
            final double currentFractionOfParent = computeParentFraction();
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
            // Synchronized per segment. Positive changes under 0.00001 are ignored, while
            // decreases always apply. Going from 1000 to 1500 adds 500 to the parent.
            final double diff = currentSize - this.currentSize;

            if (diff < 0.00001 && diff > 0F) return;

            double result = parentProgress.addAndGet(diff);
            // The parent's progress is clamped at zero when decreases would take it below.
            if (result < 0) {
                parentProgress.set(0);
            }
            this.currentSize = currentSize;
        }

        public final double fractionOfSegment() {
            // Zero while the expected size is unknown, which avoids dividing by zero or by -1.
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

        @Override
        public String getFilePath()
        {
            return filePath;
        }
    }


    /**
     * Pages through this asset's rows 1000 at a time in segIndx order. hasNext stays true until an
     * empty page is seen, so the call after the last row returns null.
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

        /**
         * Closes the previous page before querying the next offset; hasMore reflects whether the
         * new page has rows.
         */
        public final void loadNextBatch()
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
                cursor = null;
            }
            cursor = provider.query(Uri.parse(FragmentColumns.fragmentUri(assetId) + "/parent/" + file.getUniqueKey()),
                    null,
                    selection,
                    selectionArgs,
                    String.format("segIndx ASC, _id ASC LIMIT %1d, %2d", offset, 1000)
            );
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
                // The first call on a page moves to its first row. When a page runs out, the next
                // page is loaded and the call repeats on it.
                boolean hasRows = cursor.isBeforeFirst() ? cursor.moveToFirst() : cursor.moveToNext();
                if (hasRows)
                {
                    seg = new VirtuosoFileSegment(cursor, file);
                }
                else // Load another batch
                {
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
     * Like SegmentQueryResult, but reads only the playback columns and can be capped by removeAt
     * or moved by skip.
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
        /**
         * The order must match the columnIndexes positions that next reads.
         */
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
            // With a cap, the last page is shortened. With totalCount 2500, pages of 1000, 1000
            // and 500 are read, and then no cursor at all.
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
                    // Column positions are cached per page so that next avoids name lookups.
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
            // Sets the cap on total rows; it takes effect at the next page load.
            totalCount = index;
        }

        @Override
        public void skip(int offset)
        {
            // Jumps to an absolute row offset and loads the page there.
            this.offset = offset;
            loadNextBatch();
        }

        @Override
        public int size()
        {
            // The row count of the current page, or -1 once no page is left.
            return hasMore ? cursor.getCount() : -1;
        }
    }
}
