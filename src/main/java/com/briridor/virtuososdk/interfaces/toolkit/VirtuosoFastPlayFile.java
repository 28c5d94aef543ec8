/*
 * Handles a segmented download limited to segments with isRaw=0 and fastplay!=0. At construction
 * it counts pending segments into state3. refreshCursor then loads up to batchCapacity pending
 * rows at a time into pendingSegments, and getSegmentsForDownload hands them out one per call.
 * state3 and the inherited state2 counters feed the progress getters and getExpectedSize, which
 * scales an average per counted segment. Permission is fixed at permitted, and several setters
 * ignore their argument.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.backplane.store.FragmentColumns;
import app.download.api.SegmentRecord;
import app.download.api.SegmentIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VirtuosoFastPlayFile extends VirtuosoSegmentedFile {

    /**
     * Left open after refreshCursor fills the buffer; it is closed on the next refreshCursor or on
     * resetSegments.
     */
    public Cursor cursor = null;
    /**
     * Null until the first load; refreshSegments creates it and resetSegments drops it again.
     */
    public List<SegmentRecord> pendingSegments = null;
    public boolean fastPlayEnabled;
    /**
     * Set by setStatus2; the value 10 switches getExpectedSize to currentSize directly.
     */
    public int playbackMode = 0;
    /**
     * Written by setErrorThreshold and returned by both getState and getEndTime.
     */
    public int segmentLimit = 0;
    /**
     * Returned by getExpectedSize when no segments have been counted; it starts at 0.
     */
    public double fallbackSize = 0;
    public CommonUtil.AtomicDouble currentSize = new CommonUtil.AtomicDouble(0);
    /**
     * Null until initSegmentState runs; each call replaces it with fresh counters.
     */
    public SegmentedFileState state3;

    /**
     * initSegmentState must run here because every counter getter dereferences state3. setPaused
     * and setRetryCount are then called on the base class with this class's fastPlayEnabled and
     * playbackMode values.
     */
    public VirtuosoFastPlayFile(Context context, Cursor cursor) {
        super(cursor);
        initSegmentState(context);
        super.setPaused(fastPlayEnabled);
        super.setRetryCount(playbackMode);
    }


    /**
     * Returns null when nothing is pending even after a reload. A null context makes refreshCursor
     * throw IllegalArgumentException, and that exception is not caught here.
     */
    @Override
    public SegmentRecord getSegmentsForDownload(Context context,Set<Integer> segmentSequences) {
        // If we need to reload the segments do it here.
        if (pendingSegments == null || pendingSegments.isEmpty()){
            // Sequences already in segmentSequences are excluded, so a segment that is already in
            // flight is not queued twice.
            refreshCursor(context,segmentSequences);
            // if we loaded items - refresh the completed count
            if (!pendingSegments.isEmpty() && pendingSegments.size() > state3.completedCount)
                // redo the complete count as we are fetching segments from the DB
                initSegmentState(context);
        }
        SegmentRecord segment = null;
        if (!pendingSegments.isEmpty()){
            segment = pendingSegments.remove(0);

            // output to the logging mechanism
            final CnCLogger logger = CnCLogger.Log;
            if(logger.shouldLog(CommonUtil.CnCLogLevel.VERBOSE) && logger.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                logger.verbose("Fastplay sending segment with ID [" + segment.getSequence() + "]");
            }
        }
        return segment;
    }


    @Override
    public String getLocalUrl() {
        return null;
    }

    @Override
    public IAssetPermission getPermission() {
        // Each call returns a new PermanentPermission, which always reports permitted with code
        // 200.
        IAssetPermission perm = new VirtuosoFastPlayFile.PermanentPermission();
        return perm;
    }

    /**
     * Safe to call repeatedly: the field is nulled, so a second call does nothing.
     */
    public final void closeCursor(){
        if (cursor != null){
            if(!cursor.isClosed())
                cursor.close();
            cursor = null;
        }
    }

    @Override
    public void setStatus2(int mode) {
        this.playbackMode = mode;
    }

    @Override
    public void setType(int contentType) {

    }

    @Override
    public int getDownloadState(){
        return playbackMode;
    }


    @Override
    public int getState() {
        return segmentLimit;
    }

    @Override
    public void setPermission(IAssetPermission p) {
        //NOOP - Permission is not stored for FastPlay groups
    }

    /**
     * Counts only segments matching the fast-play filter used by the other queries.
     */
    @Override
    public List<ISegment> getSegments(Context context) {
        return queryAllSegments(context, "isRaw=0 AND fastplay!=0", null);
    }

    @Override
    public double getFractionComplete() {
        // getExpectedSize returning 0 gives Infinity or NaN, not an exception.
        return  getCurrentSize()/getExpectedSize();
    }

    @Override
    public SegmentIterator queryPendingSegments(Context context) {
        return queryPendingSegments(context,"isRaw=0 AND fastplay!=0",null);
    }

    /**
     * Only segments reporting isEncrypted2 are adjusted. In both branches a segment in state 2
     * raises state3.errorCount, which also feeds getExpectedSize's average. Every segment is then
     * written back, and that update's result is returned.
     */
    @Override
    public boolean validateSegments(Context context, SegmentRecord segment) {
        if (segment.isEncrypted2()){
            if (!segment.isValid()){
                if (segment.getState() == 2){
                    state3.errorCount.getAndIncrement();
                }
                super.validateSegments(context,segment);
            } else {
                segment.setDownloaded(false);
                if (segment.getState() == 2){
                    state3.errorCount.getAndIncrement();
                }
            }
        }
        return segment.update(context,false);
    }

    /**
     * Overwrites the count that getExpectedSize divides by and that getLastSegmentIndex returns.
     */
    @Override
    public void setRetryLimit(int retries) {
        state3.errorCount.set(retries);
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public int getTableId() {
        return 10;
    }

    @Override
    public void setPriority(int priority) {

    }

    /**
     * Each call raises errorCount2 by one and returns the new value, so two calls return
     * consecutive numbers. getFirstSegmentIndex reads the same counter without changing it, and
     * clearSegments resets it to 0.
     */
    @Override
    public int getCompletedSegments() {
        return state3.errorCount2.incrementAndGet();
    }

    /**
     * After this the next getSegmentsForDownload finds no buffer and reloads from the database.
     */
    @Override
    public void resetSegments() {
        closeCursor();
        if (pendingSegments != null)
        {
            pendingSegments.clear();
            pendingSegments = null;
        }
    }

    @Override
    public void setPaused(boolean paused) {
        fastPlayEnabled = paused;
    }

    @Override
    public void clearSegments() {
        state3.errorCount2.set(0);
    }


    /**
     * Stored counts come from the inherited state2, not from state3.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("currentSize", getCurrentSize());
        values.put("expectedSize", getExpectedSize());
        values.put("contentLength", getContentLength());
        values.put("filePath", getManifestUrl());
        values.put("hlsFragmentCompletedCount", state2.completedCount2.get());
        values.put("hlsVideoFragmentCompletedCount", state2.errorCount.get());
        values.put("hlsFragmentCount", state2.completedCount);
        values.put("hlsVideoFragmentCount", state2.downloadCount);
        values.put("httpStatusCode", priority);
        values.put("protected", drmProtected);
        values.put("unsupportedProtection", unsupportedDrm);
        values.put("protectionUuid", drmSchemeId);
        values.put("hasAllLicenses", hasAllLicenses);
        // The fraction is stored as the raw bits of the double; for example 0.5 becomes
        // 4602678819172646912, and NaN from 0/0 is stored as its own bit pattern.
        values.put("activePercentOfDownloads", Double.doubleToRawLongBits(getFractionComplete()));
        values.put("fastplay", isFastPlay());
        values.put("fastPlayReady", isDirty());
        return values;
    }

    public static class PermanentPermission implements IAssetPermission {

        @Override
        public boolean isPermitted() {
            return true;
        }

        @Override
        public boolean isDenied() {
            return false;
        }

        @Override
        public int getResponseCode() {
            return 200;
        }

        @Override
        public int getResponseStatus() {
            return 1;
        }

        @Override
        public String getResponseString(){
            return "Permitted";
        }

        @Override
        public int getPermissionCode() {
            return 0;
        }
    }

    /**
     * Example: four pending segments, one ready and one encrypted, give completedCount 3,
     * downloadCount 3, completedCount2 2 and errorCount 2. A null segment stops the count. An
     * exception is logged and keeps the counts so far, and the iterator is always closed.
     */
    public final void initSegmentState(Context context){
        state3 = new SegmentedFileState();
        SegmentIterator iterator = null;
        try {
            iterator = queryPendingSegments(context, "isRaw=0 AND fastplay!=0", null);
            while(iterator.hasNext()){
                ISegment seg = iterator.next();
                if(seg == null){
                    break;
                }
                VirtuosoFileSegment segment = ((VirtuosoFileSegment)seg);
                if(segment.isReady()){
                    continue;
                }
                state3.completedCount++;
                state3.downloadCount++;
                if(!segment.isEncrypted()) {
                    state3.completedCount2.incrementAndGet();
                    state3.errorCount.incrementAndGet();
                }
            }
        } catch(Exception e) {
            CnCLogger.Log.warn("Issue fetching segments on FP file state initialisation: "+e.getMessage());
        } finally {
            if(iterator != null){
                iterator.close();
            }
        }
    }

    /**
     * Example: currentSize 600 with errorCount 3 gives an average of 200; with
     * state2.downloadCount 10 the estimate is 2000. With mode 10 it is 600, and with errorCount 0
     * it is fallbackSize.
     */
    @Override
    public double getExpectedSize(){
        if(10 == playbackMode)
        {
            return currentSize.get();
        } else {
            int numKnown = state3.errorCount.get();
            if(numKnown != 0){
                double cur = currentSize.get();
                double perSegmentAverage = cur/(double)numKnown;
                CnCLogger logger = CnCLogger.Log;
                if(logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                    logger.debug("cur("+cur+") comp("+numKnown+") exp("+(state2.downloadCount * perSegmentAverage)+")");
                }
                return state2.downloadCount * perSegmentAverage;
            }else{
                return fallbackSize;
            }
        }
    }

    @Override
    public int getFirstSegmentIndex() {
        return state3.errorCount2.get();
    }

    @Override
    public void refreshSegments() {
        // An existing list, empty or not, is kept as it is.
        if(pendingSegments == null){
            pendingSegments = new ArrayList<>(VirtuosoSegmentedFile.batchCapacity);
        }
    }

    @Override
    public void setSize(long size) {
    }

    /**
     * A null context throws only after the old cursor is closed. Leftover buffered segments are
     * discarded before the new batch is loaded.
     */
    public final void refreshCursor(Context context, Set<Integer> segmentSequences) {
        closeCursor();
        if (context == null)
            throw new IllegalArgumentException("Invalid Context");
        ContentResolver cr = context.getContentResolver();

        if (pendingSegments == null)
            refreshSegments();


        else if (pendingSegments.size() > 0)
        {
            CnCLogger logger = CnCLogger.Log;
            if(logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG))logger.debug("ERROR ERROR ERROR FastPlay Cache should be empty!!!!!!!!!! ");
            pendingSegments.clear();
        }
        try {

            // The LIMIT is appended to the sort clause to cap each load at
            // batchCapacity rows, ordered by errorType and then _id.
            String orderBy = "errorType ASC, _id ASC LIMIT 0, " + VirtuosoSegmentedFile.batchCapacity;
            // Rows must belong to this file's uuid, be pending, and not have errorType 10. Any
            // exception, including one from a null segmentSequences, is logged and keeps the rows
            // added so far.
            cursor = cr.query(Uri.parse(FragmentColumns.fragmentUri(getIdentifier()) + "/parent/" + uuid), null, "isRaw=0 AND fastplay!=0 AND errorType<>10 AND pending=1", null, orderBy);

            if (cursor != null)
            {
                if(cursor.moveToFirst()) {
                    do {
                        ISegment segment = new VirtuosoFileSegment(cursor, this);

                        if (!segmentSequences.contains(segment.getSequence()))
                            pendingSegments.add((SegmentRecord)segment);
                        else {
                            CnCLogger logger = CnCLogger.Log;
                            if(logger.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))logger.verbose("segment : " + segment.getSequence() +" for [" + uuid + "] already loaded!! discarding...");
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            CnCLogger.Log.error("problem refreshCursor for ["+uuid + "]" ,e);
        }
    }

    @Override
    public int getQualityLevel() {
        // completedCount is set only by initSegmentState.
        return state3.completedCount;
    }

    @Override
    public void setSegmentCount(int count) {
        state3.completedCount2.set(count);
    }

    @Override
    public int getLastSegmentIndex() {
        return state3.errorCount.get();
    }

    @Override
    public int getVariantCount() {
        return state3.completedCount2.get();
    }

    @Override
    public void setDescription(String description) {

    }

    /**
     * cr is only checked for null; the count comes from state3 rather than from a query.
     */
    @Override
    public int getCompleteCount(ContentResolver cr) {

        if (cr == null)
            throw new IllegalArgumentException("Invalid cr");
        return state3.completedCount2.get();
    }

    @Override
    public void setErrorThreshold(int bitrate) {
        this.segmentLimit = bitrate;
    }

    @Override
    public long getEndTime() {
        return segmentLimit;
    }

}
