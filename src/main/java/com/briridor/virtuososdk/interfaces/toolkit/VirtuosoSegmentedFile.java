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
import app.config.EngineConfig;
import media.hls.playlist.MediaKey;
import media.hls.playlist.PlaylistNode;
import app.download.api.SegmentRecord;
import app.download.api.ItemIterator;
import app.download.api.SegmentIterator;
import app.download.api.PlaybackTimer;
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

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{

    /** A segment, key or raw tag taken from a parsed manifest. */
    public static class FragDescriptor {
        public String url;
        public long durationMs;
        public boolean isKey;
        public String keyMethod;
        public String keyIv;
        public String tag;
        public String data;
        public int type;
        public String subtype;
        public String mimeType;
        public int bitrate;
        public int parentId;
        public boolean raw = false;
        public boolean downloaded = false;
        public int flags = 0;
        public int priority = 0;
        /**
         * -1 means the length is not known.
         */
        public long contentLength = -1L;
        public int index = 0;

        /**
         * Only this class creates descriptors.
         */
        private FragDescriptor() {}
    }

    public static final class SegmentedFileState {
        public int segmentCount = 0;
        public int downloadCount = 0;
        public AtomicInteger completedCount = new AtomicInteger(0);
        public AtomicInteger errorCount = new AtomicInteger(0);
        public AtomicInteger pendingCount = new AtomicInteger(0);
        public CommonUtil.AtomicDouble perSegmentPercent = new CommonUtil.AtomicDouble();
        public CommonUtil.AtomicDouble perSegmentFraction = new CommonUtil.AtomicDouble();
    }

    /**
     * Information on an already downloaded segment.
     */
    public static final class ExistingSegmentState {
        public double currentSize;
        public double expectedSize;
        public String filePath;
        public int errorType;
        public int httpStatusCode;
        public double contentLength;
        public String mimeType;
    }

    /**
     * Read once, when the class is loaded.
     */
    public static final int batchCapacity = EngineConfig.getInstance().getSegmentBatchSize();
    public String baseManifestUrl;
    public String baseUrl;
    public boolean drmProtected;
    public boolean hasOtherKeyFormat;
    public boolean manifestParsed;
    public String drmSchemeUuid;
    public boolean complete = true;
    public String contentId = "";
    public byte[] compressedManifest = null;
    public long bitrate = 0L;
    public long audioBitrate = 0L;
    public String resolution = null;
    public long targetDuration = 0L;
    /**
     * -1 until a full parse sums a positive type 2 duration.
     */
    public long summedDuration = -1L;
    public int width = -1;
    public int height = -1;
    public List<SegmentRecord> segments = null;
    public SegmentSizeStats sizeStats = new SegmentSizeStats();
    public CommonUtil.AtomicDouble progress = new CommonUtil.AtomicDouble(0.0);
    public HashMap<String, ExistingSegmentState> existingSegments = null;
    public String contentType2;
    public String assetKey;
    public SegmentedFileState state2;
    public PlaybackTimer clock;

	public VirtuosoSegmentedFile () {
        this(4);
	}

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
     * The toolkit type comes from the subContentType column, before the rest of the row is loaded.
     */
    public VirtuosoSegmentedFile(Cursor cursor)  {
        this(cursor.getInt(cursor.getColumnIndex("subContentType")));
        state2 = new SegmentedFileState();
        loadFromCursor(cursor);
    }

    /**
     * Only state2 and clock are set here. Everything else comes from the implicit superclass
     * constructor and readFromParcel.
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
        this(assetType);

        // The empty id is rejected only after this(assetType) has already run.
        if (TextUtils.isEmpty(assetId))
        {
            throw new IllegalArgumentException("aAssetId must be provided");
        }
        this.assetId = assetId;
        this.assetUrl = assetUrl;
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
        this(assetType);
        if (TextUtils.isEmpty(assetId))
        {
            throw new IllegalArgumentException("aAssetId must be provided");
        }
        this.assetId = assetId;
        this.assetUrl = assetUrl;
        this.complete = complete;
        this.contentType2 = contentType2;
        this.assetKey = assetKey;
        state2 = new SegmentedFileState();

        CnCLogger log = CnCLogger.Log;
        if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            log.debug("created new HLS asset with download encryption [" + this.complete + "] type [" + this.contentType2 + "] version [" + this.assetKey + "]");
        }
    }

    public static VirtuosoSegmentedFile createSegmentedFile(String assetId, String url, boolean encrypted, String contentType, String assetKey) {
        // These assets always get toolkit type 6.
        return new VirtuosoSegmentedFile(assetId, url, encrypted, contentType, assetKey, 6);
    }

    public static VirtuosoSegmentedFile createEncryptedFile(String assetId, String assetUrl, boolean complete, boolean deletable)
    {
        VirtuosoSegmentedFile creation = new VirtuosoSegmentedFile(assetId, assetUrl, 6);
        // This overrides the false set by the constructor.
        creation.complete = complete;
        creation.deletable = deletable;
        return creation;
    }

    public static VirtuosoSegmentedFile createTypedSegmentedFile7(String assetId, String assetUrl, boolean deletable)
    {
        VirtuosoSegmentedFile creation = new VirtuosoSegmentedFile(assetId, assetUrl, 7);
        creation.deletable = deletable;
        return creation;
    }

    public static VirtuosoSegmentedFile createTypedSegmentedFile8(String assetId, String assetUrl, boolean deletable)
    {
        VirtuosoSegmentedFile creation = new VirtuosoSegmentedFile(assetId, assetUrl, 8);
        creation.deletable = deletable;
        return creation;
    }

    /**
     * Builds the local file path for a segment, creating the subfolder when needed.
     * Ad segments get a random prefix so that they never collide with content segments.
     */
    public static String buildFilePath(String url, String subfolder, int index, String rootPath, boolean isAd) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            StringBuilder path = new StringBuilder();
            path.append(rootPath);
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
                        // A failed mkdirs is only logged, and the path is still returned.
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
                // randomUUID().toString() is 36 characters long, so substring(14) keeps the last
                // 22. Ad index 5 gives "ad-<22 chars>-5".
                name = "ad-" + UUID.randomUUID().toString().substring(14) + "-" + name;
            }
            String urlPath = new URL(url).getPath();
            // lastIndexOf returns -1 when there is no slash, so start is 0 and the whole path is
            // the file name.
            int start = urlPath.lastIndexOf("/") + 1;
            String fileName;
            if (start >= 0) {
                fileName = urlPath.substring(start);
            } else {
                fileName = null;
            }
            String suffix;
            if (!TextUtils.isEmpty(fileName)) {
                // Root "/data/", subfolder "abc", index 3 and a URL ending "/seg1.ts" give
                // "/data/abc/3-seg1.ts".
                suffix = name + "-" + fileName;
            } else {
                // A URL path ending in "/" has an empty file name, which gives "/data/abc/3.ts".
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
        String subfolder = VirtuosoFileSegment.buildSubfolderPath(assetPath);
        // Type 2 paths sit under "fp", or "fp/<subfolder>" when a subfolder exists.
        String path = buildFilePath(url, type == 2 ? new StringBuilder().append("fp").append(subfolder != null ? "/" + subfolder : "").toString() : subfolder,
                index, rootPath, isAd);
        // A key replaces the file name in the same folder. "/data/abc/3-seg1.ts" becomes
        // "/data/abc/key3.key" for index 3.
        return path != null && isKey ? path.substring(0, path.lastIndexOf("/")) + "/key" + index + ".key" : path;
    }

    public static double getProgress(VirtuosoSegmentedFile.SegmentedFileState file) {
        return getSegmentProgress(file);
    }

    public static double getSegmentProgress(VirtuosoSegmentedFile.SegmentedFileState file) {
       // Once the fraction is positive it is cached, so later changes to segmentCount are not
       // reflected.
       if (file.perSegmentFraction.get() > 0.0) {
            return file.perSegmentFraction.get();
        } else if (file.segmentCount == 0) {
            return 0.0;
        }
        // With 200 segments, the average progress is 0.005 and the fraction becomes 0.00005.
        double avg = getAverageProgress(file) / 100.0;
        file.perSegmentFraction.spinSet(avg);
        return avg;
    }

    public static double getAverageProgress(VirtuosoSegmentedFile.SegmentedFileState file) {
        // This guard avoids 1.0 / 0, which is Infinity for a double.
        if (file.segmentCount == 0) {
            return 0.0;
        }
        double progress = file.perSegmentPercent.get();
        if (progress > 0.0) {
            return progress;
        }
        return file.perSegmentPercent.compareAndSetAndGet(0.0, 1.0 / file.segmentCount);
    }

    /**
     * gzip and gunzip both use the platform default charset, so the two must stay matched for a
     * manifest to round-trip.
     */
    public static byte[] gzip(String manifest) throws IOException {
        // The string length is only an initial buffer size.
        ByteArrayOutputStream manifestOut = new ByteArrayOutputStream(manifest.length());
        GZIPOutputStream out = new GZIPOutputStream(manifestOut );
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

    /**
     * A new segment row starts with -1 for completeTime and expectedSize, a current size of 0,
     * errorType and pending at 1, and this file's uuid as parent.
     */
    public ContentValues buildSegmentValues(String segmentUrl) {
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
        List<PlaylistNode> nodes = playlist.getSegments();
        List<FragDescriptor> fragments = new ArrayList<>();
        float summed = 0.0F;
        MediaKey lastKey = null;
        List<ISegment> existing = null;
        // 0: not checked yet, 1: Widevine supported, -1: not supported
        int widevineSupport = 0;
        int index = 0;
        for (PlaylistNode node : nodes) {
            // Raw tags are collected only on a full parse (limit <= 0). A limited parse returns
            // only keys and segments.
            if (node.hasRawTags() && limit <= 0) {
                for (PlaylistNode rawNode : node.getRawTags()) {
                    FragDescriptor descriptor = new FragDescriptor();
                    descriptor.raw = true;
                    descriptor.tag = rawNode.getTag();
                    descriptor.data = rawNode.getData();
                    descriptor.type = playlist.getType();
                    descriptor.subtype = playlist.getSubtype();
                    // Raw tags, keys and license entries take the index of the segment that
                    // follows them, because index only advances per segment.
                    descriptor.index = index;
                    fragments.add(descriptor);
                    CnCLogger log = CnCLogger.Log;
                    if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        log.debug("AssetUuid" + getUniqueKey().toString() + " Raw Manifest Element : t[" + descriptor.tag + "] d["
                                + descriptor.data + "]");
                    }
                }
            }
            String keyUrl = "";
            String keyMethod;
            if (node.isEncrypted()) {
                CnCLogger log = CnCLogger.Log;
                if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    log.debug("AssetUuid" + getUniqueKey().toString() + " Manifest Element is encrypted");
                }
                drmProtected = true;
                MediaKey key = node.getKey();
                // isSameKey against the previous key means a run of segments sharing one key
                // yields a single key or license descriptor. When lastKey is null on the first
                // encrypted node, the key is always handled.
                if (key != null && !key.isSameKey(lastKey)) {
                    if (key.getKeyFormat() != null) {
                        Context context = CommonUtil.getAppContext();
                        // The stored segment list is read lazily, at most once per parse, and only
                        // when a key declares a key format.
                        if (existing == null) {
                            existing = getSegmentList(context);
                        }
                        if (key.getKeyFormat().toLowerCase(Locale.US).contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
                            // Widevine capability is probed once per parse. Below SDK 18, or when
                            // bit 1 of the capability flags is clear, Widevine keys are ignored.
                            if (widevineSupport == 0) {
                                if (Build.VERSION.SDK_INT >= 18 && (LicenseManager.getDrmCapabilities(context, this).getFlags() & 1) > 0) {
                                    widevineSupport = 1;
                                } else {
                                    widevineSupport = -1;
                                }
                            }
                            if (widevineSupport == 1) {
                                drmSchemeUuid = UUIDS.WIDEVINE.toString();
                                // Stripping the data URI prefix leaves the base64 pssh, which
                                // becomes the url of a type 7 entry. It is matched against stored
                                // asset URLs so that a re-parse adds no second license entry.
                                String pssh = key.getUri().toString().replace("data:text/plain;base64,", "");
                                if (!TextUtils.isEmpty(pssh)) {
                                    boolean found = false;
                                    for (ISegment segment : existing) {
                                        if (segment.getAssetUrl().equals(pssh)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        FragDescriptor descriptor = new FragDescriptor();
                                        descriptor.raw = true;
                                        descriptor.type = 7;
                                        descriptor.url = pssh;
                                        descriptor.downloaded = false;
                                        descriptor.parentId = -1;
                                        descriptor.data = UUIDS.WIDEVINE.toString();
                                        descriptor.index = index;
                                        fragments.add(descriptor);
                                    }
                                } else if (log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                                    log.warn("Missing pssh for widevine declaration in HLS manifest: " + key.getUri() + " "
                                            + key.getIv());
                                }
                            }
                        } else {
                            // Other key formats are only flagged. No key descriptor is made, and
                            // keyMethod stays empty for the log.
                            hasOtherKeyFormat = true;
                        }
                        keyMethod = "";
                        lastKey = key;
                    } else {
                        keyMethod = key.getMethod();
                        String keyUri = key.getUri().toString();
                        String iv = key.getIv();
                        keyUrl = resolveKeyUrl(keyUri, manifestBase);
                        FragDescriptor descriptor = new FragDescriptor();
                        descriptor.url = keyUrl;
                        descriptor.keyMethod = keyMethod;
                        descriptor.keyIv = iv;
                        descriptor.isKey = true;
                        descriptor.type = playlist.getType();
                        descriptor.subtype = playlist.getSubtype();
                        descriptor.index = index;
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
                        + "] m[" + keyMethod + "]} t[" + playlist.getType() + "] s[" + playlist.getSubtype() + "]");
            }
            String url = uri.toString();
            if (!url.startsWith("http")) {
                url = (!url.startsWith("/") && !manifestBase.endsWith("/") ? manifestBase + "/" : manifestBase) + url;
            }
            FragDescriptor descriptor = new FragDescriptor();
            descriptor.url = url;
            // Seconds become milliseconds by truncation, so 6.5 becomes 6500.
            descriptor.durationMs = (long) (1000.0F * duration);
            descriptor.type = playlist.getType();
            descriptor.subtype = playlist.getSubtype();
            descriptor.index = index;
            // Only type 2 entries add to the summed duration.
            if (descriptor.type == 2) {
                summed += duration;
            }
            if (!TextUtils.isEmpty(title)) {
                descriptor.data = title;
            }
            fragments.add(descriptor);
            index++;
            // The limit counts segment entries, not raw tags or keys.
            if (limit > 0 && index >= limit) {
                break;
            }
        }
        // summedDuration only grows and only on a full parse. A sum of 59.9 s is stored as 59.
        if (summed > summedDuration && limit <= 0) {
            summedDuration = (long) summed;
        }
        return fragments;
    }

    @Override
    public void prepareSegments(DeletionTag tag, int bitrate, String baseUrl, IEngVSegmentedFile.SegmentCallback callback, ManifestParserBase.ParseState parseState) throws AssetCreationFailedException {
        Context context = CommonUtil.getComponents().getApplicationContext();
        CnCLogger log = CnCLogger.Log;
        CommonUtil.CnCLogLevel debug = CommonUtil.CnCLogLevel.DEBUG;
        if (log.shouldLog(debug)) {
            log.debug("AssetUuid: " + getUniqueKey().toString() + " populate HLS");
        }
        this.bitrate = bitrate;
        this.baseUrl = baseUrl;
        PlaylistInfo item = (PlaylistInfo) tag;

        targetDuration = item.getTargetDuration();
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
        Object parsed = prepareParsedState(item, parseState);
        if (log.shouldLog(debug)) {
            log.debug("AssetUuid" + getUniqueKey().toString() + " HLS TargetDuration: " + targetDuration + " , SummedDuration: " + summedDuration);
        }
        applyParsedState(context, parsed);
        // Every parsed fragment must be appended, or asset creation fails.
        if (appendFragments(segments, true, callback) != segments.size()) {
            throw new AssetCreationFailedException(getUniqueKey(), "Could not add fragments to asset");
        }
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

        // A type 7 entry needs a license. If licenses are fetched immediately and no segments are
        // stored, the file gets status 19 and is unregistered. Otherwise the asset is queued for
        // the DRM refresh worker.
        if(unlicensed){
            if(CommonUtil.getComponents().getSettings().shouldFetchLicensesImmediately()){
                if (!this.hasSegments(CommonUtil.getAppContext())) {
                    setStatus(19);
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

    /**
     * Argument order must match the placeholders from buildFileTypeSelection, so both methods have
     * to keep the same branches.
     */
    public static String[] buildSubtypeArgs(String fileType, String fileSubtype) {
        if (!TextUtils.isEmpty(fileType) && !TextUtils.isEmpty(fileSubtype)) {
            return new String[] {fileType, fileSubtype};
        } else if (!TextUtils.isEmpty(fileSubtype)) {
            return new String[] { fileSubtype };
        } else {
            // When both values are empty, fileType is still passed as the single argument.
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
        // An invalid context is rejected before any query is built.
        if (context == null) {
            throw new IllegalArgumentException("Invalid Context");
        }

        return new SegmentQueryResult(this, context, getContentResolver(), buildFileTypeSelection(fileType, subtype), buildSubtypeArgs(fileType, subtype));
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

        return new PlaybackInfoQueryResult(this, context, getContentResolver(), selection, selectionArgs);
    }

    @Override
    public synchronized SegmentRecord getSegmentsForDownload(Context context, Set<Integer> availableNetworks) {
        List<SegmentRecord> segments = this.segments;
        if (segments == null || segments.isEmpty()) {
            // Created lazily with batchCapacity, then refilled from the download cursor.
            if (this.segments == null) {
                this.segments = new ArrayList<>(batchCapacity);
            }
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

        return !this.segments.isEmpty() ? this.segments.remove(0) : null;
    }

}
