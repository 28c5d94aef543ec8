package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import sdk.engine.core.data.store.columns.SegmentColumns;
import app.download.api.SegmentIterator;
import app.download.api.SegmentRecord;
import app.download.deletion.DeletionTag;
import app.download.markers.DownloadMarker;
import app.asset.manifest.PlaylistInfo;
import sdk.engine.core.manifest.SegmentedAssetInfo;
import media.stream.smooth.manifest.model.Chunk;
import media.stream.smooth.manifest.model.ProtectionInfo;
import media.stream.smooth.manifest.model.QualityLevel;
import media.stream.smooth.manifest.model.SmoothManifest;
import media.stream.smooth.manifest.model.StreamIndex;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * A segmented download: a set of media fragment files that are downloaded and managed together.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    public static class FragDescriptor
    {
             public String url;
             public long duration;
             public boolean isIndex;
             public String keyUrl;
             public String initVector;
             public boolean nonContiguous = false;
             public String tags;
             public String description;
             public int fragmentType;
             public String category;
             public String mimeType;
             public int streamIndex;
             public int qualityIndex;
             public boolean isRaw = false;
             public int attemptCount = 0;
             public int errorCode = 0;
             public long sequenceNumber = -1;
             public int subType = 0;

             private FragDescriptor() {}
    }

    public static final class SegmentedFileState{
        public int fileCount = 0;
        public int downloadCount = 0;
        public AtomicInteger nonContiguousCount = new AtomicInteger(0);
        public AtomicInteger completedCount = new AtomicInteger(0);
        public AtomicInteger errorCount = new AtomicInteger(0);
        public CommonUtil.AtomicDouble totalByteSize = new CommonUtil.AtomicDouble();
        public CommonUtil.AtomicDouble cachedFileSize = new CommonUtil.AtomicDouble();
    }

    public static final class ExistingSegmentState {
        public String filePath;
        public double expectedSize;
        public double currentSize;
        public int errorType;
        public int httpStatusCode;
        public double contentLength;
        public String mimeType;
    }

    public SegmentedFileState state2;

    public long bitrate = 0;
    public long audioBitrate = 0;
    public long targetDuration = 0;
    public long summedDuration = -1;
    public String baseUrl;
    public String baseManifestUrl;
    public String contentId = "";
    public String contentType2;
    public boolean complete = true;

    public List<SegmentRecord> segments = null;
    public HashMap <String, ExistingSegmentState> existingSegments = null;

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

        bitrate = videoSegmentBitrate;
        audioBitrate = audioSegmentBitrate;
        baseUrl = aServerScheme;
        SegmentedAssetInfo inInfo = (SegmentedAssetInfo) tag;
        targetDuration = inInfo.getDuration();

        // This is integer division of longs. A zero offset throws ArithmeticException, which the
        // CloneNotSupportedException handler below does not catch.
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
                // Text streams always take their highest-bitrate level, with no cap. textBitrate
                // keeps the value from the last text stream.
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
                        // The best level is the highest bitrate that is not above the cap. The
                        // worst level is the lowest bitrate, but a level whose bitrate is zero or
                        // less is always displaced by the next level seen. If every level is above
                        // the cap, the worst one is used instead.
                        if ((bestVideo == null || level.getBitrate() > bestVideo.getBitrate()) && level.getBitrate() <= videoSegmentBitrate) {
                            bestVideo = level;
                        }
                        if (worstVideo == null || level.getBitrate() < worstVideo.getBitrate() || worstVideo.getBitrate() <= 0){
                            worstVideo = level;
                        }
                    }
                    if (bestVideo == null && worstVideo != null){
                        targetVideoStreamsLevels.add(worstVideo);
                        // With several video streams, the bitrate field keeps the choice made for
                        // the last stream.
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

            for(StreamIndex index: videoStreams){
                for(Chunk chunk: index.getChunks()){
                    // targetVideoStreamsLevels holds one level per video stream, in the same
                    // order, so the stream's position in videoStreams indexes its chosen level.
                    fragDescs.add(buildFragment(chunk, targetVideoStreamsLevels.get(videoStreams.indexOf(index)).getBitrate()));
                }
            }

             // audio and text fragments are interleaved between the video fragments
             int count = 0;
             // Audio and then text fragments are woven into the video list in place. Each insert
             // lands at iterator, which then moves on by count + 2. Once it passes the end of the
             // list, count grows by one and iterator restarts at count, so each later pass spreads
             // the inserts more widely. With 3 video and 3 audio fragments, the inserts land at 0,
             // 2 and 4, which gives A V A V A V. The final iterator is 6, which equals the size,
             // so the first text fragment is appended at the end. An iterator equal to the size is
             // still a valid add() position. Only one greater than the size is reset.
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
            // Text continues from the iterator and count that the audio loop left behind, rather
            // than starting again from zero.
            for(StreamIndex index: textStreams){
                for(Chunk chunk: index.getChunks()){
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
                // A channel count is applied only when a chosen audio level has exactly the final
                // audioBitrate, which is the level picked for the last audio stream.
                if (audioBitrate == level.getBitrate()) {
                    int channels = level.getChannels();
                    if (channels <= 0)
                        channels = 2;
                    // audioBitrate / 8 is integer division. For example, 128000 bps with 2
                    // channels over a summedDuration of 60 gives 16000 * 2 * 60 = 1,920,000.
                    audioSize = audioBitrate / 8 * channels * summedDuration;
                    break;
                }
            }
            if (audioSize <= 0.0){
                // This is the fallback when no level matched or the product was zero. Its floating
                // division keeps fractional bytes.
                audioSize = summedDuration * (audioBitrate/8.0);
            }
            // For example, a video bitrate of 800000 adds 100000 * 60 = 6,000,000. Together with
            // the audio above that makes 7,920,000, which becomes 8,712,000 after the 10%
            // increase.
            expectedSize = audioSize + (summedDuration * (bitrate/8)) + (summedDuration * textBitrate);
            // Add 10% for overheads
            expectedSize *= 1.1;
            int canFitCount;
            // Fragments are added in two batches, the first 50 and then the rest, and onCancelled
            // is called on the callback between them. A batch that is only partly accepted aborts
            // asset creation.
            if (fragDescs.size()>50) {
                // subList is a view backed by fragDescs, so fragDescs must not change while it is
                // in use.
                List<FragDescriptor> subList = fragDescs.subList(0, 50);
                canFitCount = addFragments(subList, true, flushCallback);
                if (canFitCount != subList.size()) {
                    throw new AssetCreationFailedException(getUniqueKey(), "Could not add fragments to asset");
                }
                flushCallback.onCancelled();
                subList = fragDescs.subList(50, fragDescs.size());
                canFitCount = addFragments(subList, true, flushCallback);
                if (canFitCount != subList.size()) {
                    throw new AssetCreationFailedException(getUniqueKey(), "Could not add fragments to asset");
                }
            } else {
                List<FragDescriptor> list = fragDescs;
                canFitCount = addFragments(list, true, flushCallback);
                if (canFitCount != list.size()) {
                    throw new AssetCreationFailedException(getUniqueKey(), "Could not add fragments to asset");
                }
                // In the single-batch path, onCancelled is called after the only batch.
                flushCallback.onCancelled();
            }

            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)){
                for (FragDescriptor desc : fragDescs) {
                    CnCLogger.Log.verbose("" + desc.fragmentType);
                }
            }

            // Build a playback manifest holding only the selected quality level of each stream
            SmoothManifest source = inInfo.source.clone();
            // Protections are cloned before any stream is added and are attached only after all
            // streams, so they follow the stream indexes in the clone.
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

                // The generated manifest lists exactly one quality level per stream, and that
                // level is renumbered to index 0.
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
                    // This must repeat the selection rule used above, so that the playback
                    // manifest names the same level whose fragments were queued.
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

            // contentId holds the whole generated manifest text.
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
        return queryAllSegments(context, "isRaw=0 AND fastplay!=2", null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ISegment> queryAllSegments(Context context, String where, String[] args) {
        // A null context throws here, before any query runs.
        if (context == null){
            throw new IllegalArgumentException("Invalid Context");
        }
        // Segments are read in pages of 1000 using a LIMIT offset, count clause. For example, page
        // 2 uses "2000, 1000". The loop ends at the first empty page.
        final int pageSize = 1000;
        List<ISegment> segments = new ArrayList<ISegment>();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            int currPage = 0;
            String limit = "" + currPage*pageSize + ", " + pageSize;

            String selection = where;
            String[] selectionArgs = args;

            // Ordering by segIndx and then _id keeps the paging stable, so no row is skipped or
            // repeated between pages.
            cursor = cr.query(Uri.parse(SegmentColumns.segmentParentUri(getIdentifier()) + "/parent/" + uuid ), null, selection, selectionArgs, "segIndx ASC, _id ASC LIMIT " + limit);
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
                cursor = cr.query(Uri.parse(SegmentColumns.segmentParentUri(getIdentifier()) + "/parent/" + uuid ), null, selection, selectionArgs, "segIndx ASC, _id ASC LIMIT " + limit);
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
        item.url = frag.buildUrl(bitrate);
        // The chunk duration is scaled by 1000, and the multiplication is done in long arithmetic.
        item.duration = frag.getDuration()*1000L;
        item.fragmentType = frag.getTypeCode();

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.debug("Created HSS Fragment : " + item.url);

        return item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getDownloadRate(){
        double rate = 0;
        // State 10 reports exactly 1.0, state -2 reports 0, and state -1 reports 0.001.
        if (state == 10) {
            return 1.0;
        }
        if (state == -2) {
            return 0.0;
        }
        if (state == -1) {
            return 0.001;
        }
        // When the percent complete is zero, the rate stays 0 and no division takes place.
        if(getPercentComplete() != 0)
            rate = getProgress() / getPercentComplete();
        // A positive rate below 0.001 is raised to 0.001, so a download that has started never
        // shows as zero. The rate is then rounded to three decimals, so 0.12345 becomes 0.123.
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
        if (context == null){
            throw new IllegalArgumentException("Invalid Context");
        }
        ContentResolver cr = context.getContentResolver();
        try {
            String selection = where;
            String[] selectionArgs = args;
            int count = cr.delete(Uri.parse(SegmentColumns.segmentParentUri(getIdentifier()) + "/parent/" + uuid ), selection, selectionArgs);
            // Counts are recomputed from the store only when rows were actually deleted.
            if (count > 0) {
                state2.fileCount = countSegments(context, "isRaw=0", null);
                state2.downloadCount = countSegments(context, "isRaw=0 AND fileType=2", null);
            }
            // This runs even when nothing matched the delete.
            unregisterFile();
        }catch (Exception e){
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                CnCLogger.Log.error("failed removing segments", e);
        }
    }

    public final void unregisterFile(){
        CommonUtil.getDiModule().getServiceRegistry().unregister(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SegmentIterator queryPendingSegments(Context aContext) {
        return queryPendingSegments(aContext, "isRaw=0 AND fastplay!=2", null);
    }

    public final void loadExistingSegments(ContentResolver cr) {
        // Existing segments are loaded once per instance. An empty result leaves an empty map, so
        // the store is not queried again.
        if (existingSegments != null) {
            return;
        }

        final String[] projection = new String[] {"assetUrl", "expectedSize", "currentSize", "filePath", "errorType", "httpStatusCode", "contentLength", "mimeType"};

        Cursor cursor = null;
        try {
            existingSegments = new HashMap<String, ExistingSegmentState>();
            cursor = cr.query(Uri.parse(SegmentColumns.segmentUri(getIdentifier()) + getUniqueKey()), projection, "isRaw=0", null, null);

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
                    // Entries are keyed by asset URL. If two rows share a URL, the later row
                    // replaces the earlier one.
                    existingSegments.put(url, ess);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            // Resetting to null after any failure lets the next call try the load again.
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
        bitrate = videoSegmentBitrate;
        baseUrl = aServerScheme;
        PlaylistInfo inInfo = (PlaylistInfo) tag;
        targetDuration = inInfo.getBitrate();
        // This local variable shadows the baseUrl field. The field keeps aServerScheme, while
        // fragments are resolved against the playlist URL up to its last slash, so "a/b/c.m3u8"
        // becomes "a/b". A URL with no slash makes substring throw.
        String baseUrl = "";
        if(inInfo.url != null) {
            String urlStr = inInfo.url.toString();
            baseUrl = urlStr.substring(0, urlStr.lastIndexOf("/"));
        }
        contentId = inInfo.getGroupId();
        List<FragDescriptor> descriptors = parseManifestFragments(inInfo, baseUrl, -1);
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
     * The array must hold at least two bytes. GZIP_MAGIC is stored low byte first, so b[0] is
     * compared with its low byte and b[1] with its high byte.
     */
    public final boolean isGzipped(byte[] b) {
        return ((b[0] == (byte)(GZIPInputStream.GZIP_MAGIC)) &&
                (b[1] == (byte)(GZIPInputStream.GZIP_MAGIC >> 8)));
    }

    /**
     * A null list throws. Descriptors flagged nonContiguous are skipped unless isRaw is set.
     * state2 must be non-null, because its counters are increased by the number of segments
     * actually returned.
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
            if(isRaw || !desc.nonContiguous) // flagged descriptors are only added when isRaw is set
            {
                toReturn.add(new VirtuosoFileSegment(desc, this));
                count++;
                // fragment type 2 is video
                if (desc.fragmentType == 2){
                    typeVideoCount++;
                }
            }
        }

        this.state2.fileCount += count;
        this.state2.downloadCount += typeVideoCount;

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.debug("AssetUuid" + getUniqueKey().toString() + " addSegmentDescriptors: Added total frags " + count + " of which video are " + typeVideoCount);
        }
        return toReturn;
    }

    public void addAncillaryFiles(List<AncillaryFile> afiles) throws AssetCreationFailedException {
        ArrayList<FragDescriptor> afDescs = new ArrayList<FragDescriptor>();
        for(AncillaryFile af : afiles){
            FragDescriptor afDesc = new FragDescriptor();

            // A missing URL aborts the call before any ancillary file is added, because every
            // descriptor is built before addFragments is called.
            if(af.url == null)
                throw new AssetCreationFailedException("Ancillary file missing URL");
            afDesc.url = af.url.toString();
            // fragment type 9 is an ancillary file
            afDesc.fragmentType = 9;
            afDesc.category = "ancillary";
            afDesc.tags = TextUtils.join(",", af.tags);
            afDesc.description = af.description;
            afDescs.add(afDesc);
        }

        // No callback is passed for ancillary files. Anything short of a full add throws.
        int size = addFragments(afDescs,true, null);

        if(size != afDescs.size()){
            throw new AssetCreationFailedException(getUniqueKey(), "Could not add ancilliary fragments to asset");
        }
    }
}
