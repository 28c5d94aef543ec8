/*
 * Checks whether an asset's downloaded content on disk agrees with its stored records, and repairs
 * the records that do not. Single-file assets compare the file's length with the expected size.
 * Segmented assets walk a SegmentIterator of pending segments, comparing each recorded size
 * (getPresentationTime) with its expected length (getDuration) and, where needed, with the real
 * file length. Failing segments go through resetSegment, which deletes the file and queues an
 * update on the DownloadEngine with the stored listener. handleFailure calls removeBadContent
 * before it reads errorCode, because only removeBadContent sets that field.
 */
package download.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.backplane.store.FragmentColumns;
import app.download.api.SegmentIterator;
import app.download.api.SegmentRecord;

import java.io.File;

/**
 * Sanity checker for downloadable content
 */
public class FragmentSanityChecker
{
    /**
     * Taken from CommonUtil.getAppContext() at construction and used to open segment iterators;
     * checkCounts queries through manager.context instead.
     */
    public final Context context;

    /**
     * Methods cast this by its getTableId value: 4 and 10 are treated as IEngVSegmentedFile, 1 and
     * 9 as IEngVFile, and resetSegment always casts to IEngVSegmentedFile.
     */
    public IEngVAsset asset;
    public DownloadEngine.DownloadState manager;
    public DownloadEngine.DownloadThread listener;
    /**
     * Written only by removeBadContent (514 or 10) and read by handleFailure; it stays 0 until
     * removeBadContent runs.
     */
    public int errorCode;
    /**
     * Only the constructor zeroes this, so repeated validateContentLengths calls on a segmented
     * asset keep adding to it, while a file asset overwrites it.
     */
    public double validatedSize = 0;
   
    /**
     * @param asset the asset to check
     * @param manager download state
     * @param listener download thread passed on to segment updates
     */
    public FragmentSanityChecker(final IEngVAsset asset, final DownloadEngine.DownloadState manager,
                                 final DownloadEngine.DownloadThread listener) {
        this.asset = asset;
        validatedSize = 0;
        this.manager = manager;
        this.listener = listener;
        this.context = CommonUtil.getAppContext();
    }

    /**
     * Removes a segment's file and resets its values
     * @param segment the segment to cleanup
     * @param engine the download engine
     */
    public final void resetSegment(SegmentRecord segment, DownloadEngine engine) {
        // An empty path only logs an error; the record is still reset and its update still queued
        // below.
        String filePath = segment.getFilePath();
        if(TextUtils.isEmpty(filePath)) {
            CnCLogger.Log.error("Invalid File Path cannot delete file");
        } else {
            File file = new File(filePath);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.info("Deleting fragment: " + filePath);
            // The delete result is only logged, so a failed delete does not stop the record from
            // being reset.
            boolean result = file.delete();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.info("Delete successful? " + ((result) ? "true" : "false"));
        }
        //reset the file size
        segment.setDuration(0);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.info("Set size of deleted fragment to 0");
        segment.setBitrate(1);
        segment.setLive(true);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.info("Set status back to AssetStatus.DOWNLOAD_PENDING");
        segment.setStartTime(0);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.info("Set  deleted fragment to 0");
        // The change is queued on the engine rather than written here, and the cast requires the
        // asset to be segmented.
        engine.queueSegmentUpdate((IEngVSegmentedFile)asset, segment, listener);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.info("Called update() on fragment");
    }

    /**
     * Marks the segment complete if its file on disk has the recorded size, otherwise resets it
     * @param engine the download engine used to queue changes
     * @param segment the segment to evaluate
     * @param contentLength the expected length of this content
     * @param currentSize the recorded size of this content
     * @return true if the segment was recovered, false if it was reset
     */
    public final boolean recoverOrResetSegment(DownloadEngine engine, SegmentRecord segment, double contentLength, double currentSize) {
        String filePath = segment.getFilePath();
        if(TextUtils.isEmpty(filePath)) {
            CnCLogger.Log.error("bad fragment: id = " + segment.getSequence()
                    + ", parent UUID =  " + segment.getCodecs()
                    + ", url = " + segment.getByteRange()
                    + ", contentLength = " + contentLength
                    + ", currentSize: " + currentSize
                    + "- INVALID FILE PATH");
        } else {
            File file = new File(filePath);
            // File.length() gives 0 for a missing file, so a missing file passes only when the
            // recorded size is 0. Example: a recorded 2048.0 with a 2048-byte file recovers the
            // segment, while a 1000-byte file falls through to the reset.
            if (file.length() == currentSize) {
                // file size stored is the same as actual file size,
                // so the file itself is valid: set the status
                // to complete and save it
                segment.setBitrate(10);
                segment.setLive(false);
                engine.queueSegmentUpdate((IEngVSegmentedFile) asset, segment, listener);
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("Recovering fragment: id = " + segment.getSequence()
                            + ", parent UUID = " + segment.getCodecs()
                            + ", contentLength = " + contentLength
                            + ", currentSize: " + currentSize);
                return true;
            }
        }
        // Reached both for an empty path and for a length mismatch, so either case deletes what is
        // there and returns false.
        resetSegment(segment, engine);
        return false;
    }
    /**
     * Validates that the manifest sanity check should be retried.
     * @return true while fewer than 3 attempts have been made
     */
    public boolean canRetry() {
        // Allows a retry for getState values below 3, so values 0, 1 and 2 permit another attempt.
        return asset.getState() < 3;
    }
    /**
     * Checks the completed and errored fragment counts against the total.
     * @param numberPermittedErrors the number of errored fragments allowed
     * @return false if the counts do not add up, true otherwise
     */
    public boolean checkCounts(final int numberPermittedErrors) {
        // Table ids 4 and 10 are checked against counts, ids 9 and 1 pass at once, and any other
        // id fails.
        if(asset.getTableId() == 4
                || asset.getTableId() == 10) {
            {
                //lets use the quality levels to check against the counts
                IEngVSegmentedFile segmentedFile = (IEngVSegmentedFile)asset;
                ContentResolver resolver = manager.context.getContentResolver();
                Cursor cursor = null;
                try
                {
                    // refresh the count totals from the database
                    cursor = resolver.query(ContentUris.withAppendedId(CommonUtil.getDiModule().prepare()
                                    .getAssetManager().getContentUri(), segmentedFile.getType()),
                            new String[]{"hlsFragmentCount", "hlsVideoFragmentCount"},
                            null, null, null);
                    if(cursor != null && cursor.moveToFirst()){
                        int dbCount = cursor.getInt(0);
                        int dbVidCount = cursor.getInt(1);
                        if(dbCount != segmentedFile.getQualityLevel() || dbVidCount != segmentedFile.getSegmentCount2()){
                            segmentedFile.updateSegmentCounts(dbCount, dbVidCount);
                        }
                    }
                } catch (Exception e){
                    // A failed query is only logged, and the check continues with the counts
                    // already held in memory.
                    CnCLogger.Log.warn("Failed to update count totals for asset in sanity checker");
                } finally {
                    if(cursor != null && !cursor.isClosed()){
                    	cursor.close();
                    }
                }
                // The total reflects the refresh above; the completed count still comes from
                // getVariantCount until the database disagrees.
                int total = segmentedFile.getQualityLevel();
                int lastCompleted = segmentedFile.getVariantCount();
                if(total != lastCompleted){
                    // take the completed count from the database
                    try
                    {
                        // Counts the fragment rows under this asset's unique key that match the
                        // selection, then stores that row count as the completed count. The same
                        // cursor variable is reused after the first cursor was closed in the
                        // finally block above.
                        cursor = resolver.query(Uri.parse(FragmentColumns.fragmentUri(manager.assetId) + "/parent/" + asset.getUniqueKey())
                                , new String[]{"_id"},
                                "errorType=10 AND isRaw=0 AND fileType != 10 AND fastplay < 2"
                                , null, null);
                        if(cursor != null){
                            int dbCompleted = cursor.getCount();
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                                CnCLogger.Log.verbose("setting completed to value from db. old =  " + lastCompleted + " dbcompleted = " + dbCompleted);
                            lastCompleted = dbCompleted;
                            ((IEngVSegmentedFile)asset).setSegmentCount(lastCompleted);
                        }
                    } catch (Exception e){
                        CnCLogger.Log.warn("Failed to update completed counts in sanity checker");
                    } finally {
                        if(cursor != null && !cursor.isClosed()){
                            cursor.close();
                        }
                    }
                }
                if(total != lastCompleted){
                    int errors = ((IEngVSegmentedFile)asset).getFirstSegmentIndex();
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.debug("checkCount total = " + total + " completed = " + lastCompleted + " errored = " + errors + "permitted errs = " + numberPermittedErrors);
                    // Fails only when the errors fit within the allowance and completed plus
                    // errors still misses the total. With total 100 and permitted 5: completed 95
                    // with 3 errors gives 98, which returns false. Completed 95 with 5 errors
                    // gives 100, which returns true. With 6 errors the allowance is exceeded, so
                    // it also returns true.
                    if (numberPermittedErrors >= errors && (lastCompleted + errors) != total) {
                        return false;
                    }
                }
            }
        } else if(asset.getTableId() != 9 && asset.getTableId() != 1){
            return false;
        }
        return true;
    }
    
    /**
     * @return The accumulation of the actual on-disk size of all the assets
     */
    public double getValidatedSize() {
        return validatedSize;
    }

    /**
     * Handles a failed sanity check.
     * @param engine The download engine
     * @return The suggested completion status of the asset
     */
    public int handleFailure(DownloadEngine engine) {
        int rc;

        // While attempts remain, the attempt is recorded and persisted before any content is
        // removed.
        if(canRetry()) {
            CnCLogger.Log.warn("Not sane but more attempts remain: EDownloadSanityCheckedFailed");
            rc = 514;
            recordFailedAttempt();

        } else {
            CnCLogger.Log.warn("Manifest not sane -- attempts exhausted: EDownloadBlockedErrorFileExpectedSize");
            rc = 10;
        }

        CnCLogger.Log.warn("Removing bad fragments");

        // removeBadContent is the left operand, so it runs whether or not attempts remain. When it
        // finds bad content during a retry, the asset is paused and the return value becomes the
        // errorCode it just set. For example, an oversized file turns 514 into 10.
        if (removeBadContent(engine) && rc == 514)
        {
        	asset.setPaused(true);
        	rc = errorCode;
        }

        return rc;

    }

    /**
     * Update the asset record and attempt count to reflect this failure.
     */
    public void recordFailedAttempt() {
        // Stores one more than getState() and persists the asset through
        // manager.asset.updateAsset.
        asset.setErrorThreshold( asset.getState() + 1);
        manager.asset.updateAsset(asset, true);
    }

    /**
     * Removes or resets content whose size does not match the expected size.
     * @return true if bad content was found
     */
    public boolean removeBadContent(DownloadEngine engine) {
        CnCLogger.Log.warn("removeBadContent");
        boolean retval = false;

        // Only table ids 4 and 1 are handled here; ids 10 and 9 return false and leave errorCode
        // unchanged.
        if (   asset.getTableId() == 4)
        {
            errorCode = 514;
            // errorCode becomes 514 even when no fragment turns out to be bad.
            retval = removeBadFragments(engine) > 0;
        }
        else if (asset.getTableId() == 1)
        {
        	IEngVFile file1 = (IEngVFile) asset;
        	String filename = file1.getFilePath();
        	File file = new File(filename);
            // The expected size is truncated to a long before the exact comparison.
            long sizeInManifest = (long) file1.getExpectedSize();
            long sizeOnDisk = file.length();
            if (sizeOnDisk != sizeInManifest)
            {
                CnCLogger.Log.warn("Content size for file: " + file1.getAssetId()
                        + " is invalid [reported: " + sizeInManifest + ", actual:" + sizeOnDisk + "]");

            	// A file larger than expected is deleted and its current size zeroed in memory
            	// without persisting. A smaller file keeps its partial data, and setStatus2(1) and
            	// the pause are persisted.
            	if (sizeOnDisk > sizeInManifest) // too big, remove the file
            	{
            		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            			CnCLogger.Log.info("Deleting file: " + filename);
            		boolean result = file.delete();
            		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            			CnCLogger.Log.info("Delete successful? " + ((result) ? "true" : "false"));
                    //reset the file size
                    file1.setCurrentSize(0);
            		errorCode = 10;
            	}
            	else
            	{
            		errorCode = 514;
            		file1.setStatus2(1);
                    file1.setPaused(true);
            		manager.asset.updateAsset(asset, true);
            	}
            	// Any size mismatch counts as bad content, whichever branch ran.
            	retval = true;
            }
        }

        return retval;
    }

    /**
     * Reset any fragments whose recorded size doesn't equal the expected size
     *
     * @return the number of bad fragments removed
     */
    public int removeBadFragments(DownloadEngine engine) {
        // Snapshot taken before the loop; the final count is this value minus the removals.
        // Example: 50 completed and 3 removed gives 47.
        int completed = ((IEngVSegmentedFile) asset).getVariantCount();
        int removed = 0;
        int videoRemoved = 0;
        SegmentIterator i = null;
        try {
            i = ((IEngVSegmentedFile)asset).queryPendingSegments(context);
            while(i.hasNext()){
                final ISegment item = i.next();
                // A null item ends the walk early, treating the rest as absent.
                if(item == null){
                    break;
                }
                // For index 10, only the recorded and expected sizes are compared, not the file on
                // disk. A missing path changes only which log line is written before the reset.
                if (item.getIndex() == 10) {
                    double contentLength = item.getDuration();
                    double currentSize = item.getPresentationTime();

                    if(!CommonUtil.DoubleUtil.almostEqual(currentSize, contentLength)) {
                        final SegmentRecord segment = (SegmentRecord) item;
                        String fileName = segment.getFilePath();
                        if(TextUtils.isEmpty(fileName)) {
                            CnCLogger.Log.error("bad fragment: id = " + segment.getSequence()
                                    + ", parent UUID =  " + segment.getCodecs()
                                    + ", url = " + segment.getByteRange()
                                    + ", contentLength = " + contentLength
                                    + ", currentSize: " + currentSize
                                    + "- INVALID FILE PATH");
                        } else {
                            File file = new File(fileName);
                            CnCLogger.Log.warn("bad fragment: id = " + segment.getSequence()
                                    + ", parent UUID =  " + segment.getCodecs()
                                    + ", url = " + segment.getByteRange()
                                    + ", contentLength = " + contentLength
                                    + ", currentSize: " + currentSize
                                    + ", fileLength " + file.length());
                        }
                        resetSegment(segment, engine);
                        removed++;
                        // A removed segment whose getState() is 2 also lowers the retry limit
                        // below.
                        if (segment.getState() == 2)
                            videoRemoved++;
                    }
                } else if (item.getIndex() == 2) {
                    double contentLength = item.getDuration();
                    double currentSize = item.getPresentationTime();
                    final SegmentRecord segment = (SegmentRecord) item;
                    if (CommonUtil.DoubleUtil.almostEqual(currentSize, contentLength)) {
                        if(!recoverOrResetSegment(engine, segment, contentLength, currentSize)) {
                            removed++;
                            if (segment.getState() == 2)
                                videoRemoved++;
                        }
                    } else {
                        CnCLogger.Log.warn("bad fragment: id = " + item.getSequence()
                                + ", parent UUID =  " + item.getCodecs()
                                + ", url = " + item.getByteRange()
                                + ", contentLength = " + contentLength
                                + ", currentSize: " + currentSize
                                + ", status: DOWNLOADING");
                        resetSegment(segment, engine);
                        removed++;
                        if (segment.getState() == 2)
                            videoRemoved++;
                    }
                } else if (item.getIndex() == 1 &&
                        item.isEncrypted() == false) {
                    // Setting the status back to DOWNLOAD_PENDING
                    SegmentRecord segment = (SegmentRecord) item;
                    double contentLength = item.getDuration();
                    double currentSize = item.getPresentationTime();
                    // For index 1 with isEncrypted false, both sizes must be positive and agree
                    // for the segment to be checked against disk. The continue skips the pending
                    // reset further down.
                    if(currentSize > 0 && contentLength > 0 &&
                            (CommonUtil.DoubleUtil.almostEqual(currentSize, contentLength))) {
                        // recorded size matches the expected size:
                        // recover the segment if its file agrees, otherwise reset it
                        if(!recoverOrResetSegment(engine, segment, contentLength, currentSize)) {
                            removed++;
                            if (segment.getState() == 2)
                                videoRemoved++;
                        }
                        continue;
                    }
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.debug("Reseting fragment to pending: " + segment.getSequence()
                            + ", parent = " + segment.getCodecs()
                            + ", contentLength = " + contentLength
                            + ", currentSize: " + currentSize);
                    // This path keeps the file and does not count toward removed. Encrypted
                    // index-1 segments and any other index are left unchanged.
                    segment.setBitrate(1);
                    segment.setLive(true);
                    engine.queueSegmentUpdate((IEngVSegmentedFile)asset, segment, listener);
                }
            }
        } catch (Exception e){
            // An exception stops the walk but is swallowed, so the counts below still apply the
            // removals made before it.
            CnCLogger.Log.warn("Issue in removing bad fragments: " + e.getMessage());
        } finally {
            if(i != null){
                i.close();
            }
        }
        ((IEngVSegmentedFile) asset).setSegmentCount(completed - removed);
        ((IEngVSegmentedFile) asset).setRetryLimit(((IEngVSegmentedFile) asset).getLastSegmentIndex() - videoRemoved);
        // The retry limit is getLastSegmentIndex() minus the removed segments whose state was 2.
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.info("removeBadFragments: removed " + removed + " bad fragments and " + videoRemoved + "bad video fragments");
        return removed;
    }

    /**
     * Resets every fragment that is not complete.
     * @return the number of fragments reset
     */
    public int resetIncompleteFragments(DownloadEngine engine) {
        int downloadedFragmentsCheckRemoved = 0;
        SegmentIterator i = null;
        try {
             i = ((IEngVSegmentedFile)asset).queryPendingSegments(context);
            while(i.hasNext()){
                ISegment item = i.next();
                if(item == null){
                    break;
                }
                // Every segment whose index is not 10 is reset, which deletes its file as well.
                if(item.getIndex() != 10){
                    final SegmentRecord segment = (SegmentRecord) item;
                    resetSegment(segment, engine);
                    downloadedFragmentsCheckRemoved++;
                }
            }
        } catch (Exception e){
            //do nothing
        } finally {
            if(i != null){
                i.close();
            }
        }

        // Because exceptions are swallowed, this is the number reset before any failure.
        return downloadedFragmentsCheckRemoved;
    }

    /*
     * Validates the content lengths of the asset's file or fragments
     */
    public boolean validateContentLengths(int numberErrors) {
        boolean rc = true;
        // For ids 1 and 9, passing requires the on-disk length to equal the truncated expected
        // size. validatedSize takes the on-disk length even when they differ. Table ids outside 1,
        // 4, 9 and 10 return true with no checks.
        if(asset.getTableId() == 1 || asset.getTableId() == 9){
           
            CnCLogger.Log.info("validateContentLengths for file");
            final IEngVFile file1 = (IEngVFile) asset;
            String fileName = file1.getFilePath();
            File file = new File(fileName);
            long contentLength = (long) file1.getExpectedSize();
            long currentSize = file.length();
            rc = currentSize == contentLength;
            validatedSize = currentSize;
        } else if(asset.getTableId() == 4 || asset.getTableId() == 10) {
            CnCLogger.Log.info("validateContentLengths for segmented");
            SegmentIterator seg = null;
            int errorCount = 0;

            try {
                seg = ((IEngVSegmentedFile) asset).queryPendingSegments(context);
                while (seg.hasNext()) {
                    ISegment item = seg.next();
                    if (item == null) {
                        break;
                    }
                        final SegmentRecord segment = (SegmentRecord) item;
                        final double contentLength = segment.getDuration();
                        final double currentSize = segment.getPresentationTime();
                        final int status = segment.getIndex();
                        if (status != 10) {
                            errorCount++;
                            CnCLogger.Log.warn("validateContentLengths for segmented failure - fragment not complete errorCount:" + errorCount + " acceptable:" + numberErrors + " segment id = " + segment.getSequence() + " status = " + Common.AssetState.toName(status)
                                    + " [ contentLength: " + contentLength + ", currentSize: " + currentSize + " ] equal = " + (CommonUtil.DoubleUtil.almostEqual(currentSize, contentLength)));
                            // An incomplete segment fails the check at once when isInitSegment() is
                            // true, otherwise only once errorCount exceeds numberErrors. With
                            // numberErrors 2, the third incomplete segment fails it. The loop
                            // keeps going after a failure.
                            if (segment.isInitSegment() || errorCount > numberErrors) {
                                rc = false;
                            }
                        } else {
                            if (CommonUtil.DoubleUtil.almostEqual(currentSize, contentLength)) {
                                // Only complete segments whose sizes agree add to validatedSize; a
                                // complete segment with differing sizes fails the check, but the
                                // loop goes on.
                                validatedSize += currentSize;
                            } else {
                                CnCLogger.Log.warn("Current size does not match content length: current size: " + currentSize + ", content length: " + contentLength);
                                rc = false;
                            }
                        }
                    }


            } catch (Exception e){
                CnCLogger.Log.warn("Issue in sanity checking fragments: " + e.getMessage());
                // Any exception while iterating fails the whole check.
                rc = false;
            } finally {
                if(seg != null){
                    seg.close();
                }
            }
            
        }
        return rc;
    }
}
