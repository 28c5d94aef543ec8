package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.drm.KeyFetcher;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import app.backplane.store.FragmentColumns;
import app.asset.manifest.PlaylistInfo;
import app.download.api.SegmentRecord;
import app.download.deletion.DeletionTag;
import sdk.core.playback.lib.source.upstream.base.drm.http.LicenseRequestFactory;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{

    public static class FragDescriptor {
        public String url;
        public long duration;
        public boolean encrypted;
        public String encMethod;
        public String keyUrl;
        public String encData;
        public String raw;
        public int type;
        public String rawTag;
        public String rawData;
        public int rawId;
        public int rawParent;
        // Entries that are neither matched against existing records nor counted as fragments
        public boolean auxiliary = false;
        public boolean flagged = false;
        public int retryCount = 0;
        public int priority = 0;
        public long byteLength = -1L;
        public int flags = 0;

        private FragDescriptor() {}
    }

    public static final class IntWrapper {
        public int value = 0;

        private IntWrapper() {}

        public static int getValue(IntWrapper wrapper) {
            return wrapper.value;
        }

        /**
         * Returns the value before incrementing. The wrapper lets the anonymous callback change a
         * count that a local int could not.
         */
        public static int getAndIncrement(IntWrapper wrapper) {
            return wrapper.value++;
        }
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

    public String baseManifestUrl;

    public String baseUrl;

    public boolean drmProtected;
    public boolean unsupportedDrm;
    public boolean hasAllLicenses;

    public String contentId = "";

    public long bitrate = 0L;                // Maximum video bitrate
    public long audioBitrate = 0L;
    public String resolution =  null;
    public long targetDuration = 0L;
    public int width = -1;
    public int height = -1;

    public HashMap<String, ExistingSegmentState> existingSegments = null;

    public String assetKey;

    // State tracking
    public SegmentedFileState state2;


    public static final class ExistingSegmentState {
        public double currentSize;
        public double expectedSize;
        public String filePath;
        public int errorType;
        public int httpStatusCode;
        public double contentLength;
        public String mimeType;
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
        // Assets without DRM always report false.
        if (!drmProtected) {
            return false;
        }
        // Once set, the cached result skips all further license work for this object.
        if (hasAllLicenses) {
            return true;
        }
        boolean keysCheckRequired = false;
        boolean segmentFilesCheckRequired = false;
        try
        {
            List<ISegment> segments = getSegmentsOfType7(context);
            int numKeys = segments.size();
            final IntWrapper foundKeysCount = new IntWrapper();
            ILicenseManager licenseManager = LicenseManager.getLicenseManagerForAsset(context, this);
            // Bit 0 of the license manager version gates whether Widevine keys are fetched at all.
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
                    String keyCache = segment.getCacheId();

                    // Only Widevine key segments are fetched, and only when the license manager
                    // can track expiry. Any other key segment still counts in numKeys but never
                    // increments foundKeysCount, so hasAllLicenses stays false.
                    if (!TextUtils.isEmpty(keyCache) && keyCache.equalsIgnoreCase(UUIDS.WIDEVINE.toString()) && keyExpiryTimeTrackable) {

                        // The latch makes each key fetch synchronous. Every path below, including
                        // the callback and both catch blocks, must count it down exactly once, or
                        // the await further down never returns.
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
                                            segment.delete(context, false);
                                        }
                                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                                            CnCLogger.Log.error("onKeyResponse: ", e);
                                    } else {
                                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                            CnCLogger.Log.debug("onKeyResponse: received " + (bytes == null ? 0 : bytes.length) + " bytes for cacheid: " + s);
                                        // Bitrate 10 is written on every successful path, the same
                                        // value the index check above treats as a valid license.
                                        segment.setBitrate(10);
                                        segment.delete(context, false);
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
                            // The byte-range field of a key segment holds either a license URL or
                            // Base64-encoded init data.
                            final String keyUrl = segment.getByteRange();
                            if (TextUtils.isEmpty(keyUrl)) {
                                throw new Exception("Unable to retrieve license without path");
                            }
                            // An http or https value is fetched remotely. Any other value is
                            // treated as Base64 init data, and it is requested only when the
                            // license manager has no key cached under that string.
                            if (keyUrl.startsWith("http://") || keyUrl.startsWith("https://")) {
                                keyFetcher.fetch(keyUrl, new LicenseRequestFactory());
                            } else if (licenseManager.fetchKeyByCacheId(CommonUtil.getAppContext(), keyUrl) == null) {
                                keyFetcher.requestKey(new IDrmInitData() {
                                    @Override
                                    public IDrmInitData.SchemeInitData getSchemeInitData(UUID uuid) {
                                        return new IDrmInitData.SchemeInitData("video/mp4", Base64.decode(keyUrl, Base64.NO_WRAP));
                                    }
                                });
                            } else {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.debug("key already set for cacheid: " + keyUrl);
                                segment.setBitrate(10);
                                segment.delete(context, false);
                                IntWrapper.getAndIncrement(foundKeysCount);
                                completedLatch.countDown();
                            }
                        } catch (UnsupportedDrmException e) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                                CnCLogger.Log.error("fetchLicenses : ", e);
                            unsupportedDrm = true;
                            completedLatch.countDown();
                        } catch (Exception e1) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                                CnCLogger.Log.error("fetchLicenses : ", e1);
                            unsupportedDrm = true;
                            completedLatch.countDown();
                        }
                        try {
                            completedLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            if (keyFetcher != null) {
                                keyFetcher.release();
                            }
                        }
                        // The segment decides which update notice is sent after the fetch: index
                        // 10 sends the keys notice, anything else sends the segment-files notice.
                        if (segment.getIndex() == 10) {
                            keysCheckRequired = true;
                        } else {
                            segmentFilesCheckRequired = true;
                        }
                    }
                }
            }
            // With no type-7 segments both counts are zero, so the asset is reported as having all
            // licenses.
            hasAllLicenses = IntWrapper.getValue(foundKeysCount) == numKeys;
        }
        catch(Exception e)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                CnCLogger.Log.error("Problem checking Licenses.", e);
        }
        if (keysCheckRequired) {
            sendLicenseUpdate(context, true);
        }
        if (segmentFilesCheckRequired) {
            sendLicenseUpdate(context, false);
        }
        // The refresh is rescheduled on every call that gets past the early returns, whether or
        // not any key was fetched.
        DrmRefreshWorker.rescheduleRefresh(CommonUtil.getAppContext());
        return hasAllLicenses;
    }

   @Override
   public String getBaseUrl() { return assetKey; }

   @Override
   public String getBaseDirectory() { return baseUrl; }

   @Override
   public int getSegmentCount2() { return state2.downloadCount; }

   @Override
   public int getDownloadedSegmentCount(Context context){
       // A null context is rejected before any provider access.
       if(context== null) throw new IllegalArgumentException("Invalid Context");
       return getCompleteCount(context.getContentResolver());
   }

    @Override
    public ISegment findSegment(Context context, String where, String[] selectionArgs) {
        Cursor fragmentsCursor = null;
        ContentResolver resolver = context.getContentResolver();
        VirtuosoFileSegment result = null;

        try
        {
            Uri fragmentsUri = Uri.parse(FragmentColumns.fragmentUri(getIdentifier()) + "/parent/" + uuid);
            // Sorting by _id with LIMIT 1 returns the lowest-id match among this asset's
            // fragments. The result is null when nothing matches or the query fails.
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
            // The cursor is closed on every path, so the segment must read what it needs inside
            // its constructor.
            if (fragmentsCursor != null && !fragmentsCursor.isClosed())
                fragmentsCursor.close();

        }

        return result;
    }

   @Override
   public boolean isPlayable() {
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
           // The tag must be a PlaylistInfo, or this cast throws.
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
               loadExistingSegments(resolver);

               HashMap<String, ExistingSegmentState> segmentStates = existingSegments;
               // With no loaded records an empty map is used, and every fragment counts as new.
               if (segmentStates == null) {
                   segmentStates = new HashMap<>();
               }

               // Fragments go in batches of at most 250. For example, 600 fragments are sent as
               // ranges 0 to 250, 250 to 500 and 500 to 600.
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
                           // Auxiliary entries are never matched to existing records. They are
                           // still inserted but excluded from every count.
                           if (!frag.auxiliary)
                           {
                               // Fragments match existing records by URL, so a fragment whose URL
                               // is not in the map is counted as new.
                               state = segmentStates.get(frag.url);
                           }
                           segmentsContentValues[segmentsIndex] = buildContentValues(frag, state, context, resolver);
                           if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                               CnCLogger.Log.debug("AssetUuid" + getUniqueKey().toString() + " addSegmentDescriptors: Adding Segment Values: " + segmentsContentValues[segmentsIndex].toString());

                           if (!segmentsSublist.get(segmentsIndex).auxiliary) {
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
                       // fromIndex advances by the row count the provider reports, not by the
                       // batch size. A short insert makes the next sublist start inside the
                       // previous batch.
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


               // Counts are added, not assigned, so linking the same playlist twice adds its
               // fragments again. state2 must already be set.
               state2.completedCount += addedFrags;
               state2.downloadCount += addedVideoFrags;
               state2.completedCount2.addAndGet(addedUpdatedFrags);
               state2.errorCount.addAndGet(addedUpdatedVideoFrags);


               if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                   CnCLogger.Log.debug("AssetUuid" + getUniqueKey().toString() + " addUpdateSegmentDescriptors: Added total frags " + addedFrags + " of which video are " + addedVideoFrags );

               unregisterFile();
               // Only a playlist containing a type-7 entry registers the asset for DRM refresh.
               if (hasKey) {
                   DrmRefreshWorker.updateAssetUuid(CommonUtil.getAppContext(),getUniqueKey());
               }
           }
   }

   @Override
   public void setSegmentWindow(int videoWidth, int videoHeight)
   {
      // Both dimensions must be positive. Otherwise the previous resolution, width and height are
      // kept. For example, 1920 and 1080 give "1920x1080".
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
            // The query is scoped to fragments whose parent is this asset's uuid.
            Uri fragmentsUri = Uri.parse(FragmentColumns.fragmentUri(getIdentifier()) + "/parent/" + uuid);
            fragmentsCursor = resolver.query(fragmentsUri, null, remapQuery, remapArguements, null);
            // A null cursor throws here and is caught, so the method returns 0 both on failure and
            // on no matches.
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
}
