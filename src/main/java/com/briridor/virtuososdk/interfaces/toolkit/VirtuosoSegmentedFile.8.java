package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;
import app.asset.manifest.AssetInfoWrapper;
import app.backplane.store.FragmentColumns;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentIterator;
import app.download.api.SegmentRecord;
import app.download.markers.DownloadMarker;
import download.engine.DownloadSpec;
import media.stream.smooth.manifest.model.Chunk;
import media.stream.smooth.manifest.model.QualityLevel;
import media.stream.smooth.manifest.model.StreamIndex;
import app.asset.storage.AssetFileHelper;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {
    public HashMap<String, ExistingSegmentState> existingSegments = null;
    public boolean drmProtected;
    public String drmSchemeId;
    public boolean unsupportedDrm;
    public boolean hasAllLicenses;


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
        // At least one of fileType and subtype must be non-empty.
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
        String man = AssetFileHelper.resolveManifestUrl(this, settings, config, context);
        this.setManifestUrl(man);
    }

    @Override
    public int getVariantCount() {
        return state2.completedCount2.get();
    }

    @Override
    public void flushSegments() {
        double newEstimatedSize = this.sizeStats.estimateSize(this);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.debug("update expected size setting cur: " + expectedSize + " to new: " + newEstimatedSize);
        // An estimate below the bytes already downloaded is replaced by 2% above them. For
        // example, 100 MB downloaded with a 90 MB estimate sets the expected size to 102 MB.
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
                // Stream types other than text, video and audio are skipped.
                if (streamIndex.getStreamType().equals("text")) {
                    textStreamIndexes.add(streamIndex);
                    textQualityLevels.add(this.collectQualityLevels(streamIndex.getQualityLevels()));
                } else if (streamIndex.getStreamType().equals("video")) {
                    videoStreamIndexes.add(streamIndex);
                    videoQualityLevels.add(this.collectQualityLevels(streamIndex.getQualityLevels()));
                } else if (streamIndex.getStreamType().equals("audio")) {
                    audioStreamIndexes.add(streamIndex);
                    audioQualityLevels.add(this.collectQualityLevels(streamIndex.getQualityLevels()));
                }
            }
            List<FragDescriptor> frags = new ArrayList<>();
            List<FragDescriptor> fastFrags = new ArrayList<>();
            addFragments(videoStreamIndexes, videoQualityLevels, bitrate, frags, fastFrags, level);
            addFragments(audioStreamIndexes, audioQualityLevels, audioBitrate, frags, fastFrags, level);
            // Text streams use the video bitrate.
            addFragments(textStreamIndexes, textQualityLevels, bitrate, frags, fastFrags, level);

            // update the fragments, then add the fastplay versions
            int rows =  updateFragmentRecords(frags);
            if(rows != frags.size()){
                throw new AssetCreationFailedException(getUniqueKey(), "Could not update fastplay assets on asset");
            }
            // Insertion runs only after every update row was matched. A count mismatch in either
            // step is caught below and only logged.
            rows = insertFragments(fastFrags, false, callback);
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
        for (int i = 0; i < streamIndices.size(); i ++) {
            StreamIndex streamIndex = streamIndices.get(i);
            List<QualityLevel> levels = qualityLevels.get(i);
            // Each stream needs at least two quality levels and at least maxRecords chunks.
            // Otherwise the get calls throw, and retrySegments catches and logs the exception.
            long maxBandwidth = levels.get(0).getBitrate();
            long medBandwidth = levels.get(1).getBitrate();
            long bandwidthForFragmentDrawn = -1;
            // A value of -1 means no copy. A copy is skipped when its bitrate equals the current
            // bitrate or the other copy's bitrate, so no chunk is queued twice at one bitrate. For
            // example, with levels 3000000 and 1500000 and a bitrate of 1500000, only a 3000000
            // copy is added.
            if (maxBandwidth != bitrate) {
                bandwidthForFragmentDrawn = maxBandwidth;
            }
            long bandwidthForFragmentFastplay = -1;
            if (medBandwidth != bandwidthForFragmentDrawn && medBandwidth != bitrate) {
                bandwidthForFragmentFastplay = medBandwidth;
            }

            for (int j = 0; j < maxRecords; j ++) {
                Chunk seg = (Chunk) streamIndex.getChunks().get(j);
                FragDescriptor frag = createFragDescriptor(seg, bitrate);
                // Priority is the bitrate cast to int. The main fragment gets retryCount 1 and the
                // copies get 2.
                frag.priority=(int)bitrate;
                frag.retryCount=1;
                manifestFrags.add(frag);
                if (bandwidthForFragmentDrawn > 0) {
                    FragDescriptor frag2 = createFragDescriptor(seg, bandwidthForFragmentDrawn);
                    frag2.priority=(int)bandwidthForFragmentDrawn;
                    frag2.retryCount=2;
                    fastFrags.add(frag2);
                }
                if (bandwidthForFragmentFastplay > 0) {
                    FragDescriptor frag3 = createFragDescriptor(seg, bandwidthForFragmentFastplay);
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
        // The order of these writes is the Parcel layout, so the reading side must read the same
        // fields in the same order. Booleans travel as ints, 1 or 0.
        super.writeToParcel(dest, flags);
        writeNullableString(dest, baseManifestUrl);
        dest.writeInt(state2.completedCount);
        dest.writeInt(state2.downloadCount);
        dest.writeInt(state2.completedCount2.get());
        dest.writeInt(state2.errorCount.get());
        dest.writeLong(bitrate);
        dest.writeLong(audioBitrate);
        writeNullableString(dest, resolution);
        // The gzip result is kept in the field, so later parcels reuse it without compressing
        // again.
        if (compressedManifest == null) {
            try {
                compressedManifest = gzip(getManifestUrl2());
            } catch (IOException e) {
            }
        }
        // The length is written as its own int ahead of the array, and writeByteArray adds its own
        // length as well. A reader must read both.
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
        // cr must be non-null even though the count is read from state2.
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
        // A null context is rejected here rather than inside SegmentQueryResult.
        if (context == null) {
            throw new IllegalArgumentException("Invalid Context");
        }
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
        // Below API 18 nothing is reset and false is returned.
        if(Build.VERSION.SDK_INT < 18){
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Not refreshing licenses API is less than 18");
            return false;
        }
        // The flag is cleared before any segment is touched. A failure while resetting segments is
        // only logged, and the license fetch still runs.
        this.hasAllLicenses = false;
        try {
            for (ISegment s : getSegmentsOfType7(context)) {
                SegmentRecord sr = (SegmentRecord) s;
                sr.setBitrate(1);
                sr.delete(context, false);
            }
        } catch (Exception ex) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
                CnCLogger.Log.warn("Could not refresh DRM licenses - failed on reseting state for asset " + this.getDisplayName());
        }

        boolean didFetchNewLicenses = checkIntegrity(context);
        if (!didFetchNewLicenses) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
                CnCLogger.Log.warn("Could not fetch new licenses ");
        }
        // Only an asset in download state 19 gets its status changed, saved and announced, and
        // only after licenses were fetched.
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
        public HashMap<Integer, SizeData> sizeData;
        public double estimatedSize;
        public long lastCalcTime = 0L;
        /**
         * A value of -1 means the interval has not been read from settings yet. The interval is
         * read once, on first use.
         */
        public long refreshInterval = -1L;
        /**
         * This is a single permit, so at most one size calculation runs at a time.
         */
        public final Semaphore calcLock = new Semaphore(1, true);
        public boolean estimateTrusted = false;
        public int staleCount = 0;

        /**
         * Returns the estimated size of the file. The statistics are read again once the last
         * estimate is older than the refresh interval, or the download runs past the estimate.
         */
        public double estimateSize(VirtuosoSegmentedFile file) {
            if (this.refreshInterval < 0L) {
                this.refreshInterval = CommonUtil.getDiModule().getSettings().getSizeEstimateInterval();
            }
            // Until a calculation succeeds, the estimate starts from the asset's expected size.
            if (estimatedSize <= 0.0) {
                estimatedSize = file.expectedSize;
            }
            double percentComplete = file.downloadedSize.get() / file.expectedSize;
            double fragmentRatio = (double) file.getVariantCount() / file.getTotalSegments();
            long lastCalc = lastCalcTime;
            boolean recalculate = true;
            if (lastCalc != 0L) {
                long currentTimeMillis = System.currentTimeMillis();
                // A configured interval of zero or less falls back to 10 seconds.
                long interval = this.refreshInterval <= 0L ? 10000L : this.refreshInterval;
                // a recent estimate is kept, unless the download is nearly complete by size but not by
                // fragments for more than ten checks, or has gone past the estimate
                recalculate = !(lastCalc >= currentTimeMillis - interval
                        && (!(percentComplete > 0.95) || !(fragmentRatio < 0.6) || ++staleCount <= 10)
                        && !(percentComplete > 1.0));
            }
            if (recalculate) {
                // This is non-blocking, so a caller that arrives during a running calculation gets
                // the expected size instead of waiting. Every path after this point must release
                // the permit, as happens at the early return below and after the size calculation.
                if (!this.calcLock.tryAcquire()) {
                    return file.expectedSize;
                }
                // A recalculation starts a fresh count of stale checks.
                staleCount = 0;
                Context context = CommonUtil.getApplicationContext();
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(Uri.parse(FragmentColumns.getFileTypeCountsUri(CommonUtil.getClientPackage(context))
                            + file.getUniqueKey()), null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        if (sizeData == null) {
                            sizeData = new HashMap<>();
                        }
                        do {
                            int fileType = cursor.getInt(0);
                            // An existing entry is reset before its total is set, so the stats
                            // query below refills every figure. File types missing from this query
                            // keep their entry and their old figures.
                            SizeData data = sizeData.get(fileType);
                            if (data == null) {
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
                    // A null map means no count row has ever been read. The permit is released
                    // here because this path returns before the release at the end.
                    if (sizeData == null) {
                        this.calcLock.release();
                        return file.expectedSize;
                    }
                }

                Cursor statsCursor = null;
                try {
                    statsCursor = contentResolver.query(Uri.parse(FragmentColumns.getFileTypeStatsUri(CommonUtil.getClientPackage(context))
                            + file.getUniqueKey()), null, null, null, null);
                    if (statsCursor != null && statsCursor.moveToFirst()) {
                        do {
                            int fileType = statsCursor.getInt(0);
                            int status = statsCursor.getInt(1);
                            SizeData data = sizeData.get(fileType);
                            // Rows with status 10 supply the completed count, average size and
                            // current size. Rows with status 2 supply the pending count and
                            // average expected size. Other rows change nothing.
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
                        // Any type at or below 1.0 marks the total as incomplete.
                        if (size <= 1.0) {
                            missingType = true;
                        }
                        total += size;
                    }
                    // Once an estimate has been trusted, a total with a missing type is still used
                    // if it grows. A lower total is dropped unless canTrustEstimate passes.
                    if (missingType) {
                        if (!estimateTrusted) {
                            if (!(estimateTrusted = canTrustEstimate(file))) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.info("not using estimate, missing type(s)");
                                total = 0.0;
                            }
                        } else if (!canTrustEstimate(file) && total < estimatedSize) {
                            total = 0.0;
                        }
                    }
                    // A zero total leaves estimatedSize and lastCalcTime unchanged, so the next
                    // call recalculates again instead of waiting out the interval.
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
            // If the estimate has drifted beyond 1.5 times or below 0.6 times the expected size,
            // it is moved halfway toward the expected size and stored. For example, an estimate of
            // 300 against an expected 100 becomes 200, and 40 against 100 becomes 70.
            double previous = estimatedSize;
            double expected = file.expectedSize;
            double ratio = previous / expected;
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
            int totalFragments = file.state2.completedCount;
            double percentComplete = file.downloadedSize.get() / file.expectedSize;
            boolean trustedWithSeveralMissing = false;
            boolean trusted = true;
            int missingTypes = 0;
            for (SizeData data : sizeData.values()) {
                // A size of 1.0 or less marks a file type that has no usable size yet. File type 9
                // always makes the estimate untrusted. Types 2 and 3, and types 4 and 5, pass the
                // proportion test. Every other type is ignored and not counted as missing.
                if (data.calculatedSize <= 1.0) {
                    int fileType = data.fileType;
                    int category = 4;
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
                            // For example, 30 of 200 fragments gives a share of 0.15, which is
                            // trusted only once more than 75% of the bytes are downloaded. Above
                            // 98% any share is trusted.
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
                            trusted = false;
                        }
                        missingTypes++;
                    }
                }
            }
            // trustedWithSeveralMissing is never set, so two or more missing counted types always
            // reject the estimate. With none missing, the result is true.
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
                double size = currentSize;
                // Segments neither complete nor pending are unknown. A single unknown segment is
                // sized by the average expected size. Several are sized by the average actual
                // size, falling back to the average expected size. For example, total 10, complete
                // 6, pending 3, current 60 and average expected 12 give 60 + 12 + 3 * 12 = 108.
                int remaining = totalCount - completeCount;
                int pending = this.pendingCount;
                int unknown = remaining - pending;
                if (unknown > 0) {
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
                // The result is also kept in calculatedSize, which canTrustEstimate reads. A
                // negative unknown count adds nothing.
                return calculatedSize = Math.max(size, 0.0);
            }

            /**
             * fileType and calculatedSize are kept across a reset.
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

    public static class FragDescriptor {
        public String url;
        public int type;
        public long duration;
        public boolean raw = false;
        public String rawTag;
        public String rawData;
        public int rawParent;
        public int rawId;
        public String keyUrl;
        public String fileSubtype;
        public boolean encrypted = false;
        public boolean encrypted2 = false;
        public String encMethod;
        public String encData;

        public int retryCount = 0;
        public int priority = 0;
        public long byteLength=-1;
        public int flags=0;

        private FragDescriptor(){}
    }

    /**
     * This is read once, when the class loads.
     */
    public static final int batchCapacity = DownloadSpec.getDefault().getQueueLimit();

    public String baseManifestUrl;

    public SegmentedFileState state2;

    /**
     * Compressed copy of the main manifest.
     */
    public byte[] compressedManifest = null;
    public long bitrate = 0;
    public long audioBitrate = 0;

    public String resolution = null;
    public long targetDuration = 0;
    public long summedDuration = -1;
    public int width = -1;
    public int height = -1;
    public String baseUrl;
    public boolean complete = true;
    public String assetKey;
    public String contentType2;
    public List<SegmentRecord> segments = null;
    public SegmentSizeStats sizeStats = new SegmentSizeStats();

}
