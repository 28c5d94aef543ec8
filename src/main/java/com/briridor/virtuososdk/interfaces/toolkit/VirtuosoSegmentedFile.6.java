package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import sdk.core.engine.data.provider.contract.AssetContract;
import app.backplane.store.FragmentColumns;
import app.download.cleanup.PermissionChecker;
import app.dash.manifest.AdaptationSet;
import app.dash.manifest.Initialization;
import app.dash.manifest.MediaPresentationDescription;
import app.dash.manifest.Period;
import app.dash.manifest.Representation;
import app.dash.manifest.Representation2;
import app.dash.manifest.SegmentUrl;
import sdk.core.media.player.library.common.base.util.UrlUtil;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okio.BufferedSink;
import okio.Okio;

/**
 * Segmented download asset. The DRM fields are set as a side effect of downloadSegmentRange when a
 * representation or adaptation set is encrypted.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {
    public boolean drmProtected;
    public String drmSchemeId;
    public boolean unsupportedDrm;
    public String baseManifestUrl;
    public String contentType2;

    /**
     * One fragment record to be added or updated. Type 6 marks an initialization segment and type
     * 7 a DRM license entry. Other types copy the adaptation set type. The private constructor
     * means only this class builds them.
     */
    public static class FragDescriptor {

        private FragDescriptor(){
        }

        /**
         * A raw entry is skipped by updateFragmentRecords unless its type is 7.
         */
        public boolean raw = false;
        public String url;
        public boolean encrypted;
        public String encData;
        public String encMethod;
        public int retry = 0;
        public int prio = 0;
        /**
         * A length of -1 means no estimate. updateFragmentRecords writes the size only when it is
         * positive.
         */
        public long length = -1;
        public int type;
        public String fileSubtype;
        public int flags = 0;
        public String rawData;
        public String rawTag;
        public boolean complete = false;
        public int rawId;
        public int rawParent;
        public String keyUrl;
        public long offset;
    }

    /**
     * Reads the download error type of the asset from the database.
     * @param context The context whose content resolver is queried
     */
    public final void updateDownloadStatus(Context context){
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(Uri.parse(AssetContract.AssetContentColumns.contentUri(getIdentifier())+"/cid/"+uuid), new String[]{
                    "_id",
                    "errorType"
            }, null, null, null);
            if (cursor !=null && cursor.moveToFirst()){
                int colIndex = cursor.getColumnIndex("errorType");
                // The value is read as a long and narrowed to int.
                downloadErrorType = Long.valueOf(cursor.getLong(colIndex)).intValue();
            }
            else {
                // With no matching row the error type resets to 0. If the query throws, the
                // previous value is kept.
                downloadErrorType = 0;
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
     * Builds fragment lists for fastplay. A representation of m with no equal representation in m2
     * (R == null) is new and goes to fradded with retry 2. One found in m2 goes to fproots with
     * retry 1. m2 must have at least as many periods as m, since both are indexed by the same i.
     */
    @Override
    public void downloadSegmentRange(MediaPresentationDescription m, MediaPresentationDescription m2,
                                     int start, int end, int dccount, boolean onwifi,
                                     SegmentCallback segmentCallback) throws AssetCreationFailedException {
        // Now for each period either download the entire thing, or limit to the dccount next segments
        boolean mpdRewritten = false;
        boolean segmentsAdded = false;
        boolean requestTokenRefresh = false;
        // Without periods nothing is flushed and no fastplay manifest is written.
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
                boolean as_encrypted = A.isEncrypted();
                boolean as_ms_encrypted = A.isWidevineEncrypted();
                String as_pssh = A.getPssh();
                // The subfolder starts with the period index. Adaptation sets other than type 2
                // get a name and an optional label. For example, period 1, type 3, label "en"
                // gives "1/audio-en" before the marker is appended.
                String subtype = "" + i;
                if (A.type != 2) {
                    String nm = (A.type == 3) ? "audio" : (A.type == 5) ? "text" : "unknown";
                    if (!TextUtils.isEmpty(A.label))
                        nm = nm + "-" + A.label;
                    subtype += "/" + nm;
                }
                subtype += "TEMPLATED_CNC_SUBFOLDER";
                // Below API 18 the Widevine branches never run.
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
                    Representation2 Rx = R1.segments;
                    Rx.setIndex(R1.index);
                    Rx.setBandwidth(R1.bandwidth);
                    Initialization init = R1.segments.getInitialization();
                    String url = R1.segments.getInitializationUrl();
                    // License entries are queued only for representations that are new to m2.
                    if (drm_supported && (as_ms_encrypted || R1.isWidevineEncrypted())&&R==null) {

                        drmProtected = true;
                        drmSchemeId = UUIDS.WIDEVINE_UUID.toString();
                        if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.debug("Content is widevine protected AS level: " + as_ms_encrypted);
                            CnCLogger.Log.debug("init url : " + url);
                        }
                        String licenseUrl = url;
                        // When the initialization URL is empty, the license URL falls back to the
                        // Initialization element's URL.
                        if (init != null && TextUtils.isEmpty(url)) {
                            licenseUrl = init.getUrl();
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                                CnCLogger.Log.debug("Should use : " + licenseUrl);
                        }
                        ILicenseManager manager = LicenseManager.getLicenseManager(CommonUtil.getApplicationContext(), this);
                        // Bit 1 of the supported DRM flags gates every Widevine license entry in
                        // this method.
                        if (!TextUtils.isEmpty(licenseUrl) && (manager.getSupportedDrmFlags() & 1) > 0) {
                            FragDescriptor frag = new FragDescriptor();
                            frag.raw = true;
                            frag.type = 7;
                            frag.url = licenseUrl;
                            frag.complete = false;
                            frag.rawId = -1;
                            frag.rawData = UUIDS.WIDEVINE_UUID.toString();
                            frag.retry = 2;
                            fradded.add(frag);
                            requestTokenRefresh = true;
                        }
                    } else if (as_encrypted || (R1.isEncrypted() && R==null)) {
                        if(CnCLogger.Log.shouldLog(CnCLogLevel.WARN)) CnCLogger.Log.warn("Content uses unsupported protection 1 drm_supported:" + drm_supported);
                        drmProtected = true;
                        unsupportedDrm = true;
                        FragDescriptor frag = new FragDescriptor();
                        frag.raw = true;
                        frag.type = 7;
                        frag.complete = false;
                        frag.rawId = -1;
                        frag.retry = 2;
                        fradded.add(frag);
                    }
                    if (!TextUtils.isEmpty(url)) {
                        if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Got Initialization URL: " + url);
                        FragDescriptor frag = new FragDescriptor();
                        frag.type = 6;
                        if (R1.segments.isTemplated()) {
                            if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.debug("isTemplated");
                            frag.fileSubtype = subtype + getRelativeSubfolder(R1.segments.getBaseUrl(), url);
                        } else {
                            frag.fileSubtype = subtype;
                        }
                        frag.raw = false;
                        frag.encrypted = false;
                        frag.url = url;
                        // Retry is stored as the "fastplay" column by updateFragmentRecords, so 2
                        // and 1 tell new from existing representations.
                        frag.retry = R==null?2:1;
                        if (!R1.segments.isTemplated() && init!=null)
                            init.setUrl(frag.url);

                        if (R==null) {
                            fradded.add(frag);
                        }
                        else {
                            fproots.add(frag);
                        }
                    }
                    // Now for the segments
                    if (!R1.segments.hasSegmentList()) {
                        // Now the segments of the video

                        String bUrl = R1.segments.getBaseUrl();
                        // The segment range is inclusive at both ends.
                        int lastSeg = R1.segments.getLastSegmentNum(mp.durationMs());
                        int iseg = R1.segments.getFirstSegmentNum();
                        int count = 0;
                        for (int seg = iseg; seg <= lastSeg; seg++) {
                            String segUrl = UrlUtil.resolve(bUrl,R1.segments.getSegmentUrl(seg));
                            if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Got Segment URL: " + segUrl);
                            FragDescriptor frag = new FragDescriptor();
                            frag.type =  A.type;
                            if (R1.segments.isTemplated()) {
                                if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.debug("isTemplated");
                                frag.fileSubtype = subtype + getRelativeSubfolder(R1.segments.getBaseUrl(), segUrl);
                            } else {
                                frag.fileSubtype = subtype;
                                // Size estimate is bandwidth times 5. For example, 800000 gives
                                // 4000000. The init size is added only when there is no separate
                                // init URL.
                                frag.length = R1.bandwidth * 5;
                                if (init != null && url == null && init.size>=0)
                                    frag.length += init.size;
                                m.ensureBaseUrl();
                            }
                            frag.raw = false;
                            frag.encrypted = false;
                            frag.url = segUrl;
                            frag.retry = R == null ? 2 : 1;
                            ++count;
                            // New representations get every segment, but from the dccount-th on
                            // they are marked raw. With dccount 3, the first two stay non-raw.
                            // Existing representations stop after dccount segments.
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
                        // Templated or indexed segments always force the manifest to be rewritten
                        // to localhost.
                        mpdRewritten = true;
                    }
                    else {
                        // Segment list
                        int maxIdx = R1.segments.getSegmentCount(mp.durationMs());
                        // Holds the first segment that carries a byte range. It is built only once
                        // per representation and appended after the loop with an estimated length.
                        FragDescriptor lastPartial = null;
                        List<String> added = new ArrayList<String>();
                        int count = 0;
                        for (int seg = 0; seg < maxIdx; seg++) {
                            SegmentUrl segd = R1.segments.getSegment(seg);
                            String segUrl = segd.getUrl();
                            if ((segd.rangeStart > 0 || (segd.rangeEnd > 0 && !TextUtils.isEmpty(segUrl))) && lastPartial ==null) {
                                lastPartial = new FragDescriptor();
                                lastPartial.type =  A.type;
                                lastPartial.fileSubtype = subtype + getRelativeSubfolder(R1.segments.getBaseUrl(), segUrl);
                                lastPartial.raw = false;
                                lastPartial.encrypted = false;
                                lastPartial.url = segUrl;
                                lastPartial.retry = R==null?2:1;
                            }
                            // Byte-range segments often share one URL, so each URL is queued once.
                            // The dccount limit counts distinct URLs for new and existing
                            // representations alike.
                            if (!added.contains(segUrl)) {
                                if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Adding Segment URL: " + segUrl);
                                FragDescriptor frag = new FragDescriptor();
                                frag.type =  A.type;
                                frag.fileSubtype = subtype + getRelativeSubfolder(R1.segments.getBaseUrl(), segUrl);
                                frag.raw = false;
                                frag.encrypted = false;
                                frag.url = segUrl;
                                frag.retry = R==null?2:1;
                                if (R == null) {
                                    fradded.add(frag);
                                }
                                else {
                                    fproots.add(frag);
                                }
                                // Writes the URL back into the manifest's segment entry.
                                segd.setUrl(frag.url);
                                added.add(segUrl);
                                ++count;
                                if (count >= dccount) break;
                            }
                        }
                        if (lastPartial != null) {
                            lastPartial.length = R1.bandwidth * 5;
                            if (init != null && url == null && init.size>=0)
                                lastPartial.length += init.size;
                            m.ensureBaseUrl();
                            if (R == null) {
                                fradded.add(lastPartial);
                            }
                            else {
                                fproots.add(lastPartial);
                            }
                            // The manifest is rewritten only when a ranged segment was found. A
                            // list of plain URLs only sets segmentsAdded.
                            mpdRewritten = true;
                        }
                        segmentsAdded = true;
                    }
                    // A representation-level PSSH queues a further license entry whose URL field
                    // holds the PSSH string.
                    String rep_pssh = R1.getPssh();
                    if (!TextUtils.isEmpty(rep_pssh)) {
                        if (drm_supported && (as_ms_encrypted || R1.isWidevineEncrypted()) &&R==null) {
                            if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Representation set pssh: " + rep_pssh);
                            ILicenseManager manager = LicenseManager.getLicenseManager(CommonUtil.getApplicationContext(), this);
                            drmProtected = true;
                            drmSchemeId = UUIDS.WIDEVINE_UUID.toString();
                            if ((manager.getSupportedDrmFlags() & 1) > 0) {
                                FragDescriptor frag = new FragDescriptor();
                                frag.raw = true;
                                frag.type = 7;
                                frag.url = rep_pssh;
                                frag.complete = false;
                                frag.rawId = -1;
                                frag.rawData = UUIDS.WIDEVINE_UUID.toString();
                                frag.retry = 2;
                                final CountDownLatch latch = new CountDownLatch(1);
                                fradded.add(frag);
                                requestTokenRefresh = true;
                            }
                        }
                    }
                    // Flushes early once more than 1000 entries are pending, so one long
                    // representation does not wait for the end of its adaptation set.
                    if (fradded.size() + fproots.size() > 1000) {
                        flushFastPlay(fradded, fproots, segmentCallback);
                    }
                }
                // The adaptation-set PSSH is used only when the whole set is absent from m2.
                if (drm_supported && as_ms_encrypted && !TextUtils.isEmpty(as_pssh)&&B == null) {
                    if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Adaptation set pssh: " + as_pssh);
                    ILicenseManager manager = LicenseManager.getLicenseManager(CommonUtil.getApplicationContext(), this);
                    drmProtected = true;
                    drmSchemeId = UUIDS.WIDEVINE_UUID.toString();
                    if ((manager.getSupportedDrmFlags() & 1) > 0) {
                        FragDescriptor frag = new FragDescriptor();
                        frag.raw = true;
                        frag.type = 7;
                        frag.url = as_pssh;
                        frag.complete = false;
                        frag.rawId = -1;
                        frag.rawData = UUIDS.WIDEVINE_UUID.toString();
                        frag.retry = 2;
                        fradded.add(frag);
                        requestTokenRefresh = true;
                    }
                }
                // Flushes after every adaptation set, and once more after all periods.
                flushFastPlay(fradded, fproots, segmentCallback);
            }
        }
        flushFastPlay(fradded, fproots, segmentCallback);
        if (mpdRewritten) {
            // This must run before toXml so the saved manifest carries the rewritten URLs.
            rewriteToLocalhost(m);
        }
        if (segmentsAdded) {
            m.ensureBaseUrl();
        }
        String xml = m.toXml();
        if (xml.length() > 0) {
            // The manifest is written as "fastplay_manifest" under the manifest directory,
            // replacing any earlier content. Write errors are only printed and do not stop the DRM
            // refresh below.
            File ff = new File(getManifestUrl()+"fastplay_manifest");
            try {
                if (!ff.exists())
                    ff.createNewFile();
                BufferedSink sink = Okio.buffer(Okio.sink(ff));
                sink.writeUtf8(xml);
                sink.flush();
                sink.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A DRM refresh is scheduled only if at least one license entry was queued.
        if (requestTokenRefresh) {
            DrmRefreshWorker.updateAssetUuid(CommonUtil.getApplicationContext(), getUniqueKey());
        }
    }

    @Override
    public URL getUrl() throws MalformedURLException {
        // Returns null unless the permission check returns 1 and an SDK id is set.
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
        // Appends the trailing slash to the field itself, so later calls see it already
        // normalized. Null or empty is returned unchanged.
        if (!TextUtils.isEmpty(baseManifestUrl)) {
            if (!baseManifestUrl.endsWith("/")) {
                baseManifestUrl += "/";
            }
        }
        return baseManifestUrl;
    }

    /**
     * Updates existing fragment rows with fastplay retry, priority and size, and returns the total
     * number of rows changed.
     */
    public final int updateFragmentRecords(List<FragDescriptor> fproots){
        ContentResolver res = CommonUtil.getDiModule().getContext().getContentResolver();
        Uri fragUri = FragmentColumns.fragmentUri(getIdentifier());
        int updated = 0;
        for(FragDescriptor frag:fproots) {
            int segRows = 0;
            String [] match = null;
            String where = null;
            // Encrypted fragments match on URL and enc_data. Plain fragments match on URL among
            // non-raw rows. License entries (raw, type 7) match on URL among raw rows.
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
            cv.put("fastplay", Integer.valueOf(frag.retry));
            cv.put("fpBitRate", Integer.valueOf(frag.prio));
            if (frag.length > 0)
                cv.put("expectedSize", Long.valueOf(frag.length));
            segRows = res.update(fragUri, cv, where, match);
            updated += segRows;
            // This warns whenever the count is not exactly 1, including when no row matched.
            if (segRows != 1) {
                if(CnCLogger.Log.shouldLog(CnCLogLevel.WARN)) CnCLogger.Log.warn( "Fastplay segment update matched more than one segment!");
            }
        }
        // Listeners are notified only if at least one row changed.
        if (updated > 0) {
            Uri wireless = Uri.parse("content://" + getIdentifier() + "/assets/fastplay");
            res.notifyChange(wireless,null);
        }
        return updated;
    }

}
