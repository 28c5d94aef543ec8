/*
 * Turns a streaming manifest URL into a stored segmented asset and the local playlist files a
 * player reads from. For HLS, onHlsPlaylistParsed fills a ParseState and loads it through
 * PlaylistLoader. Each playlist load gets a new HlsManifestHandler over that shared state, which
 * runs HlsPopulateTask until processNextQueued reports nothing left. MPEG-DASH and HSS are fetched
 * and populated in one pass by createMpdAsset and createHssAsset. Every path first marks the file
 * -2 with markParsing, can queue it and block in queueAndAwait for the permission answer, and
 * reports through writeManifests. writeManifests writes the manifest files under getManifestUrl(),
 * logs download_error events and calls the observer, possibly only after ads load.
 */
package app.asset.manifest;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.briridor.virtuososdk.hssmanifest.impl.ParserException;
import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.LanguageSettings;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import ads.cue.CueSegmenter;
import ad.vast.store.VastAdLoader.VastLoadListener;
import app.backplane.store.FragmentColumns;
import app.backplane.store.ManifestContract;
import app.dash.manifest.MediaPresentationDescription;
import app.download.api.AssetAdCallbacks;
import app.download.api.ClientSettings;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.download.deletion.DeletionCallback;
import app.download.deletion.DeletionTag;
import app.proxy.backplane.EventFactory;
import media.hls.playlist.AttributeParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import okio.BufferedSink;

// Parses HLS, MPEG-DASH and HSS manifests for segmented assets and writes the local manifests.
public class ManifestDownloader implements ManifestBuilderCallback, SegmentedManifestFactory {
    public Context context;
    public String assetId;
    public ClientSettings config;
    public SegmentedAssetManager assetStore;
    public AssetAdCallbacks downloadManager;
    /**
     * Stays null when CommonUtil.createBackgroundManager returns null. It is used directly only in
     * queueAndAwait, which checks for null; the populate tasks and the MPEG-DASH writer receive it
     * as it is.
     */
    public IManifestParserObserver parserObserver;
    public VirtuosoEventQueue eventLogger;
    /**
     * Copied once in the constructor, so a later change to the SDK settings does not affect an
     * instance that already exists.
     */
    public boolean adsEnabled;

    public ManifestDownloader(Context context, String assetId, ClientSettings config, SegmentedAssetManager assetStore, AssetAdCallbacks downloadManager, VirtuosoEventQueue logger){
        this.context = context;
        this.assetId = assetId;
        this.config = config;
        this.assetStore = assetStore;
        this.downloadManager = downloadManager;
        this.eventLogger = logger;
        IBackgroundProcessingManager manager = CommonUtil.createBackgroundManager(context);
        if(manager != null) {
            parserObserver = manager.getManifestParserObserver();
        }
        this.adsEnabled = CommonUtil.getSdkSettings().adSupportEnabled;
    }

    @Override
    public void onHlsPlaylistParsed(IEngVSegmentedFile segmentedFile, ManifestParserBase.ParseState state, URL url, int parseStatus){
        // onTagged later looks up state.variables with selectedName to find the raw manifest text
        // it passes to writeManifests, so the key is this URL's string form.
        state.selectedName = url.toString();
        state.desiredCodecs = config.getAudioCodecsToDownload();
        state.segmentedFile = segmentedFile;
        // Status -2 is one of the two statuses queueAndAwait still enqueues. Any completion path
        // that finds the status below zero forces it to 21.
        markParsing(segmentedFile);

        try {
            fetchWithCallback(state, url, parseStatus, null, null);
        } catch (Exception E) {
            // mark the asset as failed unless it already carries a manifest error (20 or 21)
            if(segmentedFile.getDownloadState() != 21 &&
                    segmentedFile.getDownloadState() != 20) {
                segmentedFile.setStatus2(21);
                // The failure status is written through the DI module's asset manager here, not
                // through assetStore as in the other paths.
                CommonUtil.getDiModule().getAssetManager().updateFromParser(segmentedFile);
            }
            // The stored status is already set when the caller receives the rethrown exception.
            throw E;
        }

    }

    /**
     * Each call wraps the same ParseState in a new HlsManifestHandler. Handlers differ per
     * playlist, but allowedUrls, stateHolder and the active flag are shared by every playlist of
     * the asset. manifest and cookie go to PlaylistLoader unchanged.
     */
    public void fetchWithCallback(ManifestParserBase.ParseState state, URL url, int parseStatus, String manifest, Object cookie){
        enqueueStream(new ManifestDownloader.HlsManifestHandler(state, this), url, parseStatus, manifest, cookie);
    }

    @Override
    public boolean isCodecAllowed(String codec) {
        // A null or empty configured list allows every codec. Otherwise the test is a
        // case-insensitive substring match against the whole codec string: "mp4a.40.2,avc1.64001F"
        // with configured "MP4A" lowers to "mp4a.40.2,avc1.64001f", which contains "mp4a", so it
        // returns true. Once any codec is configured, a null or empty codec returns false.
        String[] desiredCodecs = config.getAudioCodecsToDownload();
        if(desiredCodecs == null || desiredCodecs.length == 0) {
            return true;
        }
        String lowerCodecs = TextUtils.isEmpty(codec) ? "" : codec.toLowerCase(Locale.US);
        for (String desired: desiredCodecs) {
            if (!TextUtils.isEmpty(codec) && lowerCodecs.contains(desired.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLanguageAllowed(String language, boolean audio) {
        // The flag picks which LanguageSettings check runs: true calls isSubtitleAllowed, false
        // calls isAudioAllowed. HlsManifestHandler.isGroupAllowed passes its isAudio argument in
        // as this flag.
        LanguageSettings languageSettings =  config.getLanguageSettings();
        return audio ? languageSettings.isSubtitleAllowed(language) : languageSettings.isAudioAllowed(language);
    }

    @Override
    public void enqueueStream(DeletionCallback callback, URL url, int statusCode, String content, Object cookie) {
        // The callback receives the outcome of the load. When called from fetchWithCallback it is
        // an HlsManifestHandler.
        PlaylistLoader.loadPlaylist(url, callback, statusCode, content, cookie);
    }

    /**
     *  Queues the asset and waits for the queue permission result when the parameters ask for it.
     * @param file the segmented file to create a manifest for
     * @param assetParams the parameters from the builder that initiated this request
     * @return the queue permission result, or null if the parameters do not ask for it
     */
    @Override
    public AssetState createManifest(final IEngVSegmentedFile file, AssetParams assetParams) {
        AssetState state = null;
        // Returns null unless isCacheable() is true, so callers must handle a null state.
        if(assetParams.isCacheable()) {
            // HLS calls arrive through HlsManifestHandler.delegate, so at most one per ParseState
            // gets here. MpdManifestWriter and HssPopulateTask are configured with this object
            // directly.
            state = queueAndAwait(file, assetParams.permissionObserver);
        }
        return state;
    }

    public final AssetState queueAndAwait(final IEngVSegmentedFile file, IQueue.IQueuedAssetPermissionObserver permissionObserver){
        // This object is returned in every case, never null. It keeps the fields its constructor
        // set when the status is neither 0 nor -2, or when requestPermission throws.
        final AssetState state = new AssetState();

        // Counted down by the queue's permission callback, so the calling thread blocks in await
        // until onPermissionChecked reports back.
        final CountDownLatch latch = new CountDownLatch(1);
        // enqueue the main asset
        if( file.getDownloadState() == 0 || file.getDownloadState() == -2) {

            try {
                // The client hook runs before the queue sees the file. An exception from it is
                // only logged, and the permission request still goes ahead.
                if(parserObserver != null){
                    parserObserver.willAddToQueue(file, assetStore, context);
                }
            } catch(Exception E) {
                CnCLogger.Log.warn("Exception thrown by client code in willAddToQueue: ",E);
            }

            try {
                // The last argument only says whether the caller supplied its own permission
                // observer. That observer is not called here; createMpdAsset, createHssAsset and
                // onTagged forward the stored result to it after notifying.
                assetStore.getQueue2().requestPermission(file, new IQueue.IQueuedAssetPermissionObserver() {
                    @Override
                    public void onPermissionChecked(boolean permissionGranted, boolean couldAdd, IAsset queuedAsset, int reasonCode) {
                        state.permissionGranted = permissionGranted;
                        state.couldAdd = couldAdd;
                        state.queuedAsset = queuedAsset;
                        state.reasonCode = reasonCode;
                        latch.countDown();

                    }
                }, permissionObserver != null);
                // There is no timeout. The calling thread waits here until onPermissionChecked
                // counts the latch down, so that callback must not depend on this thread.
                latch.await();
            } catch(InterruptedException e){
                // Restores the interrupt flag and returns whatever the callback has filled in so
                // far, which may be nothing.
                Thread.currentThread().interrupt();
                CnCLogger.Log.warn("Interrupted while waiting for queue permission", e);
            } catch(Exception e){
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
                }
            }
        }
        return state;
    }

    public final void saveGeneratedManifest(Context context, MpdManifestWriter writer, IEngVSegmentedFile file) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("\r\n");
        // Whatever builder buildManifestXml returns is the text written below. It starts out
        // holding only the XML declaration line.
        stringBuilder =  writer.buildManifestXml(context, stringBuilder, file, null);

        // The path is getManifestUrl() concatenated with the file name with no separator added, so getManifestUrl() has to
        // end with one. An existing file is overwritten.
        File generatedManifest = new File(file.getManifestUrl() + "generated_manifest");
        try {
            if (!generatedManifest.exists()) {
                generatedManifest.createNewFile();
            }
            String dataToWrite = stringBuilder.toString();
            try (BufferedSink bufferedSink = okio.Okio.buffer(okio.Okio.sink(generatedManifest))) {
                bufferedSink.writeUtf8(dataToWrite);
                bufferedSink.flush();
            }
        } catch (IOException e) {
            // Write failures are only printed. createMpdAsset goes on to report success after this
            // call either way.
            e.printStackTrace(); }

    }

    /**
     * Same as writeManifests with no raw manifest text. original_manifest and fastplay_manifest
     * are therefore never written from here, and generated_manifest is rebuilt only from stored
     * rows, with no variant merge.
     */
    public final void notifyObserver(ISegmentedAssetFromParserObserver observer, IEngVSegmentedFile segmentedFile, int returnCode, String reason, boolean isCacheable, boolean isDeferred) {
        writeManifests(observer, segmentedFile, returnCode, reason, isCacheable, isDeferred, null);
    }

    /**
     * Takes the result of every MPEG-DASH, HSS and finished HLS parse. returnCode 0 takes the
     * file-writing path, a positive code logs a download_error event, and the observer is told
     * either at once or after the ad load. manifest is the raw text of the selected HLS playlist.
     * It drives original_manifest, the variant merge and fastplay_manifest.
     */
    public final void writeManifests(ISegmentedAssetFromParserObserver observer,
                                IEngVSegmentedFile segmentedFile,
                                int returnCode,
                                String reason,
                                boolean isCacheable,
                                boolean isDeferred,
                                String manifest) {
        // Files are written only for a successful parse and when getDownloadState() is at most 2. The error event
        // and the observer notification further down run whatever getDownloadState() is.
        if (segmentedFile != null && returnCode == 0 && segmentedFile.getDownloadState() <= 2) {
            if (!TextUtils.isEmpty(manifest)) {
                // The raw text is saved exactly as received, next to the other manifests under the
                // same getManifestUrl() prefix, and overwrites an existing file.
                File originalManifest = new File(segmentedFile.getManifestUrl() + "original_manifest");
                try {
                    if (!originalManifest.exists()) {
                        originalManifest.createNewFile();
                    }
                    try (BufferedSink bufferedSink = okio.Okio.buffer(okio.Okio.sink(originalManifest))) {
                        bufferedSink.writeUtf8(manifest);
                        bufferedSink.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            StringBuilder generatedManifestContent = new StringBuilder();
            // Holds the GROUP-ID values of stored type 3 rows. A merged variant is kept only if
            // its AUDIO attribute is one of them.
            List<String> variantsStstifiers = new ArrayList<>();
            Cursor cursor = null;
            // Holds the first stored #EXT-X-STREAM-INF line. Its URI line in the raw manifest is
            // the one other variants must share to be merged.
            String filteredRootMediaValue = null;
            // rebuild the root playlist from the lines stored for this asset and collect the
            // audio group ids, so that only variants with a stored audio group are added back later.


            int filteredRootAudioPoint = 0;
            // Both offsets are set to lastIndexOf CRLF + 1, which is the index of the LF, so
            // inserts go at point + 1. After "#EXTM3U" plus CRLF (9 chars), headerPoint is 8 and
            // an insert at 9 lands right after the header line. filteredRootAudioPoint stays 0
            // when no stream-inf row exists.
            int headerPoint = 0;

            try {
                // Reads the rows stored for this file's unique key, ordered by the type column
                // from high to low, so the output line order follows that column. The content URI
                // is chosen by assetId.
                cursor = context.getContentResolver().query(ManifestContract.getContentUri(assetId),
                        new String[]{"line", "lang", "type", "sub_folder"},
                        "uuid=?", new String[]{segmentedFile.getUniqueKey()}, "type DESC");
                // With no rows nothing is appended, the length check below fails, and no
                // generated_manifest is written.
                if (cursor != null && cursor.getCount() > 0) {
                    generatedManifestContent.append("#EXTM3U");
                    generatedManifestContent.append("\r\n");
                    headerPoint = generatedManifestContent.lastIndexOf("\r\n") + 1;

                    while (cursor.moveToNext()) {
                        String line = cursor.getString(0);
                        if  (line.startsWith("#EXT-X-MEDIA:")) {
                            String lang = cursor.getString(1);
                            // A null lang or sub_folder becomes an empty string, so the rebuilt
                            // URI still carries its lang= and sub= keys.
                            if (lang == null) {
                                lang = "";
                            }
                            String subDir = cursor.getString(3);
                            if (subDir == null) {
                                subDir = "";
                            }
                            String subFolder = subDir.endsWith("/") ? subDir : subDir + "/";
                            int type = cursor.getInt(2);
                            // Example: sub_folder "audio", assetId "abc", type 3 and lang "en"
                            // give audio/abc.m3u8?type=3&lang=en&sub=audio, encoded as
                            // audio%2Fabc.m3u8%3Ftype%3D3%26lang%3Den%26sub%3Daudio. A sub_folder
                            // that already ends in a slash gets no second one.
                            line = line.replace("URI_TAG", URLEncoder.encode(subFolder + assetId + ".m3u8?" + "type=" + type + "&lang=" + lang + "&sub=" + subDir, "UTF-8"));
                            // type 3 rows are audio renditions
                            if (type == 3) {
                                Map<String, String> attributes = AttributeParser.parseMediaAttributes(line);
                                String audioGroupId = attributes.get("group-id");
                                variantsStstifiers.add(audioGroupId);
                            }
                        }
                        generatedManifestContent.append(line);
                        generatedManifestContent.append("\r\n");
                        if (line.startsWith("#EXT-X-STREAM-INF:")) {
                            // Each stored variant gets a placeholder URI carrying its row type.
                            // The offset after that URI line is recorded each time, so the last
                            // stream-inf row decides where merged variants go.
                            generatedManifestContent.append("{{REPLACE_WITH_LOCALHOST_PATH}}");
                            generatedManifestContent.append(".m3u8?type=" + cursor.getInt(2));
                            generatedManifestContent.append("\r\n");
                            // store the point after which the root variants are recorded so we can stitch in again later
                            filteredRootAudioPoint = generatedManifestContent.lastIndexOf("\r\n") + 1;
                            if(filteredRootMediaValue == null) {
                                filteredRootMediaValue = line;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failed query or URL encode is only logged. Whatever was appended before the
                // failure is still written out below.
                CnCLogger.Log.error("problem retrieving root cursor", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            // URI-less media tags are inserted from this offset. It starts at the header and moves
            // down as header tags are inserted above it.
            int filteredRootMediaPoint = headerPoint;

            if (generatedManifestContent.length() > 0) {
                // we now need to take the variant data from the manifest and add what we had before.
                if(manifest != null) {
                    ArrayList<String> variants = new ArrayList<>();
                    String matchLine = null;
                    Scanner scanner = new Scanner(manifest);
                    while( scanner.hasNextLine()){
                        String line = scanner.nextLine();
                        // matchLine becomes the line right after the first stored stream-inf tag
                        // in the raw text. It stays null when that tag is absent from the raw text
                        // or no stream-inf row was stored.
                        if(line.equals(filteredRootMediaValue)) {
                            matchLine = scanner.nextLine();
                            break;
                        }
                    }
                    // The second pass starts again from the top. Each stream-inf line's following
                    // URI line is consumed together with it, so URI lines never reach the tag
                    // branches below.
                    scanner = new Scanner(manifest);
                    while(scanner.hasNextLine()) {
                        String line = scanner.nextLine();
                        if( !line.equals(filteredRootMediaValue)  && line.startsWith("#EXT-X-STREAM-INF:"))  {
                            // keep other variants that point at the same rendition and pass the audio and codec checks
                            String matchTest = scanner.nextLine();
                            // Only variants whose URI line equals matchLine are candidates, for
                            // example another #EXT-X-STREAM-INF with a different BANDWIDTH over
                            // the same URI.
                            if(matchTest.equals(matchLine)) {
                                Map<String, String> attr = AttributeParser.parseStreamInfAttributes(line);
                                // A variant with no AUDIO attribute passes only if a null group id
                                // was collected. That happens when a stored audio row has no
                                // GROUP-ID.
                                boolean allowed = variantsStstifiers.contains(attr.get("audio"));
                                boolean codecOk = isCodecAllowed(attr.get("codecs"));
                                if (allowed && codecOk) {
                                    variants.add(line);
                                }
                            }
                        } else {
                            if(line.startsWith("#EXT-X-MEDIA:")) {
                                // media tags without a URI are copied as they are
                                Map<String, String> attr = AttributeParser.parseMediaAttributes(line);
                                String url = attr.containsKey("uri") ? attr.get("uri") : null;
                                if(TextUtils.isEmpty(url)) {
                                    // Each URI-less media tag goes in at the same offset, so
                                    // several of them end up in the reverse of their raw order.
                                    // The +2 keeps filteredRootAudioPoint on the same LF after the
                                    // CRLF-terminated insert.
                                    generatedManifestContent.insert(filteredRootMediaPoint + 1, line + "\r\n");
                                    if (filteredRootAudioPoint != 0) {
                                        filteredRootAudioPoint += line.length() + 2;
                                    }
                                }
                            } else {
                                // Other #EXT-X tags, such as #EXT-X-VERSION, are copied in below
                                // the header. I-frame and stream-inf tags, and lines not starting
                                // with #EXT-X, are dropped.
                                if( !line.startsWith("#EXT-X-I-FRAME-STREAM-INF") &&
                                        line.startsWith("#EXT-X") &&
                                        !line.startsWith("#EXT-X-STREAM-INF") &&
                                        !line.startsWith("#EXTM3U")) {
                                    line += "\r\n";
                                    // Every tag goes in at headerPoint + 1, so these tags also
                                    // come out in reverse order. Both later offsets shift by the
                                    // inserted length so they keep pointing at the same text.
                                    generatedManifestContent.insert(headerPoint + 1, line);
                                    filteredRootMediaPoint += line.length();
                                    if (filteredRootAudioPoint != 0) {
                                        filteredRootAudioPoint += line.length();
                                    }
                                }
                            }
                        }
                    }

                    // add the collected variants after the root variants
                    if(variants.size() > 0 && filteredRootAudioPoint != 0) {
                        StringBuilder variantBuilder = new StringBuilder();
                        for(String variant : variants) {
                            variantBuilder.append(variant);
                            variantBuilder.append("\r\n");
                            variantBuilder.append("{{REPLACE_WITH_LOCALHOST_PATH}}");
                            // Every merged variant points at the type=2 placeholder playlist,
                            // whatever its own attributes.
                            variantBuilder.append(".m3u8?type=2");
                            variantBuilder.append("\r\n");
                        }
                        generatedManifestContent.insert(filteredRootAudioPoint +1 , variantBuilder.toString());
                    }
                }

                // Overwrites any generated_manifest already at this path, including one written by
                // saveGeneratedManifest. Write errors are only printed.
                File generatedManifest = new File(segmentedFile.getManifestUrl() + "generated_manifest");
                try {
                    if (!generatedManifest.exists()) {
                        generatedManifest.createNewFile();
                    }
                    String dataToWrite = generatedManifestContent.toString();
                    try (BufferedSink bufferedSink = okio.Okio.buffer(okio.Okio.sink(generatedManifest))) {
                        bufferedSink.writeUtf8(dataToWrite);
                        bufferedSink.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // generate the fast play manifest from deferred files
            if (isDeferred && manifest != null) {
                // The root cursor was closed in its finally block, so the variable is reused for
                // the fragment query.
                cursor = null;
                try {
                    StringBuilder fastPlayContent = new StringBuilder();
                    // Reads the fragment rows of this file with isRaw=1 and fileType=10. A null
                    // projection returns all columns, which are then read by name.
                    cursor = context.getContentResolver().query(FragmentColumns.fragmentUri(assetId),
                            null,
                            "parentUuid=? AND isRaw=1 AND fileType=10", new String[]{segmentedFile.getUniqueKey()}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        int indexPath = cursor.getColumnIndex("assetUrl");
                        int indexLocalPath = cursor.getColumnIndex("filePath");
                        Map<String, String> pathMap = new HashMap<String, String>();

                        while (cursor.moveToNext()) {
                            // we are just copying out the deferred segments here and storing them against their url so that
                            // we can replace as we go through.
                            pathMap.put(cursor.getString(indexPath), cursor.getString(indexLocalPath));
                        }
                        Scanner scanner = new Scanner(manifest);
                        String line;
                        while (scanner.hasNextLine()) {
                            line = scanner.nextLine();
                            // Only whole lines starting with http that exactly equal a stored
                            // assetUrl are rewritten. For example, a matching line whose filePath
                            // is "seg/1.ts" becomes {{REPLACE_WITH_LOCALHOST_PATH}}seg/1.ts.
                            // Relative URIs and lines with no match pass through unchanged.
                            if (line.startsWith("http") && pathMap.containsKey(line)) {
                                line = "{{REPLACE_WITH_LOCALHOST_PATH}}" + pathMap.get(line);
                            }
                            fastPlayContent.append(line);
                            fastPlayContent.append("\r\n");
                        }

                    } else {
                        // we can just add the manifest as is
                        fastPlayContent = new StringBuilder(manifest);
                    }

                    if (fastPlayContent.length() > 0) {
                        File generatedManifest = new File(segmentedFile.getManifestUrl() + "fastplay_manifest");
                        try {
                            if (!generatedManifest.exists()) {
                                generatedManifest.createNewFile();
                            }
                            String dataToWrite = fastPlayContent.toString();
                            try (BufferedSink bufferedSink = okio.Okio.buffer(okio.Okio.sink(generatedManifest))) {
                                bufferedSink.writeUtf8(dataToWrite);
                                bufferedSink.flush();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception errrr) {
                    // Any failure here is logged and does not stop the error event or the observer
                    // call below.
                    CnCLogger.Log.error("problem generating fast play manifest", errrr);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            // When getAdSupport() is 1, AdRefreshWorker.scheduleNextRefresh is called here, before the observer is notified.
            // The ad load path below handles getAdSupport() of 2.
            if(this.adsEnabled && segmentedFile.getAdSupport() == 1) {
                // onTagged sets adSupport to 1 when it applies cue markers, so HLS assets with
                // cues take this branch rather than the ad load below.
                AdRefreshWorker.scheduleNextRefresh(context);
            }

        }

        // Runs even when file writing was skipped, for example when returnCode is 8 for a DRM
        // failure. A zero or negative returnCode logs nothing.
        if (segmentedFile != null && returnCode > 0) {
            String transport = CommonUtil.NetworkUtil.isOnCellular(context) ? "cellular" : "wifi";
            IEngVEvent errorEvent = EventFactory.createTaggedEvent("download_error", segmentedFile.getAssetId(), segmentedFile.getUniqueKey(), transport);
            errorEvent.setTimestamp(0L);
            // Every colon in the reason becomes a space: reason "HTTP: 404" with code 3 gives
            // "HTTP  404: ManifestParser(3)". A null reason becomes "No details".
            errorEvent.setEventId(((reason == null ? "No details" : reason.replace(':', ' ')) + ": ManifestParser(" + returnCode + ")"));
            // The event is handed to the event queue through buildUri.
            eventLogger.buildUri(errorEvent);
        }

        // In this case the observer is notified from the ad load callbacks, on both success and
        // error, instead of at once. Both callbacks also call AdRefreshWorker.scheduleNextRefresh.
        if(adsEnabled && returnCode == 0 && isCacheable && segmentedFile != null && segmentedFile.getAdSupport() == 2) {
            // load the ads before the observer is told
            VastLoadListener callback = new VastLoadListener() {
                @Override
                public void onSuccess(URL url, IEngVAsset asset, List<Object> playerConfigurations) {
                    if(null != observer) {
                        try {
                            observer.complete(segmentedFile, returnCode, isCacheable);
                        }
                        catch(Exception e)
                        {
                            CnCLogger.Log.error("unable to perform callback", e);
                        }
                    }
                    AdRefreshWorker.scheduleNextRefresh(context);
                }

                @Override
                public void onError(int status, String msg, IEngVAsset asset) {
                    // On an ad failure the asset error is reported first, and the observer still
                    // receives returnCode 0.
                    downloadManager.onAssetError(segmentedFile, status, msg);
                    if(null != observer) {
                        try {
                            observer.complete(segmentedFile, returnCode, isCacheable);
                        }
                        catch(Exception e)
                        {
                            CnCLogger.Log.error("unable to perform callback", e);
                        }
                    }
                    AdRefreshWorker.scheduleNextRefresh(context);
                }
            };
            // Until this call leads to onSuccess or onError, the observer hears nothing about the
            // parse.
            downloadManager.onAssetAdsReady(segmentedFile, callback);
        } else {
            // The observer may be null. Exceptions it throws are logged and not rethrown.
            if (null != observer) {
                try {
                    observer.complete(segmentedFile, returnCode, isCacheable);
                } catch(Exception e)     {
                    CnCLogger.Log.error("unable to perform callback", e);
                }
            }
        }
    }

    public final void ensureQueued(IEngVSegmentedFile segmentedFile) {
        try {
            // Any value of -1 or below gets setRetryCount(1) before the file is passed to the queue. Failures
            // are only logged.
            if (segmentedFile.getDownloadState() <= -1) {
                segmentedFile.setRetryCount(1);
            }
            // enqueue2 runs whatever the status; a negative status only gets its retry count set
            // first.
            assetStore.getQueue2().enqueue2(segmentedFile);
        } catch(Exception e){
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
            }
        }

    }

    public final void markParsing(IEngVSegmentedFile segmentedFile) {
        // Persisted at once through assetStore, before any fetch starts. -2 is one of the two
        // statuses queueAndAwait accepts.
        segmentedFile.setStatus2(-2);
        assetStore.updateFromParser(segmentedFile);
    }

    @Override
    public void createMpdAsset(MPDAssetBuilder.MPDAssetParams assetParams, IEngVSegmentedFile newSegmentedFile) {
        markParsing(newSegmentedFile);
        // Fetching and parsing happen in this one call. isUnresolved() marks a failure, whose code
        // and label go on to the observer as returnCode and reason.
        KeyedValue content = PlaylistFetcher.fetchPlaylist(assetParams.getUrl(), config.getMimeTypeSettings());
        if (content.isUnresolved()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Error on manifest parser - { error: " + (content.getCode()) + ", msg:" + content.getLabel() + "}");
            }
            // Codes 2 and 5 map to status 20 and every other failure code to 21. createHssAsset
            // and onDeletionError use the same mapping.
            if(content.code == 2 || content.code == 5) {
                newSegmentedFile.setStatus2(20);
            }
            else
            {
                newSegmentedFile.setStatus2(21);
            }
            assetStore.updateFromParser(newSegmentedFile);
            // A failure always reports isCacheable false, so the ad load branch in writeManifests
            // is never taken here.
            notifyObserver(assetParams.parserObserver, newSegmentedFile, content.getCode(), content.getLabel(), false, assetParams.isDeferred());
        } else {
            MediaPresentationDescription mpd;
            MediaPresentationDescription mpdToRecord;
            try {

                mpd = (MediaPresentationDescription) content.getValue();
                // The recorded copy is taken before selectTracks runs on mpd, and only when isDeferred() is
                // true; otherwise it stays null.
                mpdToRecord = assetParams.isDeferred() ? mpd.copyWithSelectedTracks(assetParams.getPriority(),
                        assetParams.getBitrate(),
                        config.getAudioCodecsToDownload(),
                        config.getLanguageSettings()): null;

                mpd.selectTracks(assetParams.getPriority(),
                        assetParams.getBitrate(),
                        config.getAudioCodecsToDownload(),
                        config.getLanguageSettings());

            } catch (ParserException e) {
                String reason = "Invalid MPEG-DASH manifest";
                if( config.getAudioCodecsToDownload() != null && config.getAudioCodecsToDownload().length > 0) {
                    // Track selection errors are reported as returnCode 3. The reason lists the
                    // configured codecs when any are set, for example "...: mp4a,ec-3".
                    reason = "no streams match desirec codecs: " + TextUtils.join(",",config.getAudioCodecsToDownload());
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug("Error on manifest parser - { error: " + 3 + ", msg:" + reason + "}");
                }
                newSegmentedFile.setStatus2(21);
                assetStore.updateFromParser(newSegmentedFile);
                notifyObserver(assetParams.parserObserver, newSegmentedFile, 3, reason, false, assetParams.isDeferred());
                return;
            }
            MpdManifestWriter writer = new MpdManifestWriter(assetParams, newSegmentedFile, mpd, mpdToRecord);
            // configure gets the same collaborators as the HLS and HSS tasks, with this object as
            // the manifest factory.
            writer.configure(downloadManager, context, assetId,config, assetStore, "content://","/content", this, this.parserObserver);
            boolean isFine = writer.execute();
            AssetState assetState = new AssetState();
            String reason = "Success";
            int returnCode = 0;
            if(isFine) {
                // The XML is saved only when execute succeeded. A failed execute skips saving and
                // queuing and falls through to the negative-status check.
                saveGeneratedManifest(context, writer, newSegmentedFile);
                if (assetParams.isCacheable()) {
                    // A cacheable asset takes its permission result from the writer and is queued.
                    // Otherwise a status still below zero becomes 0 with the file paused.
                    assetState = writer.segmentState();
                    ensureQueued(newSegmentedFile);
                }
                else if (newSegmentedFile.getDownloadState() < 0) {
                    newSegmentedFile.setStatus2(0);
                    newSegmentedFile.setPaused(true);
                    assetStore.updateFromParser(newSegmentedFile);
                }
                // status 19: the DRM check failed
                if(newSegmentedFile.getDownloadState() == 19) {
                    assetState.queuedAsset = newSegmentedFile;
                    assetState.reasonCode = Integer.MAX_VALUE;
                    // returnCode 8 makes writeManifests skip file writing and log a download_error
                    // event. Integer.MAX_VALUE is the reasonCode the permission callback then
                    // receives.
                    returnCode = 8;
                    reason = "DRM Fail on parse";
                }
            }
            // Any negative value still set here, such as -2 from markParsing, is forced to 21 with
            // setPaused(false) before the observer is told.
            if (newSegmentedFile.getDownloadState() < 0) {
                CnCLogger.Log.warn("MPD Download status not updated correctly at completion of parsing");
                newSegmentedFile.setStatus2(21);
                newSegmentedFile.setPaused(false);
                assetStore.updateFromParser(newSegmentedFile);
            }

            // The observer is notified before the permission callback. The asset counts as
            // cacheable only when isCacheable() is true and permission was granted.
            notifyObserver(assetParams.parserObserver, newSegmentedFile, returnCode, reason, assetParams.isCacheable() && assetState.permissionGranted, assetParams.isDeferred());
            // The permission callback runs only after a successful execute, with the writer's
            // state or a default AssetState.
            if(isFine) {
                IQueue.IQueuedAssetPermissionObserver callback = assetParams.permissionObserver;
                if (null != callback) {
                    callback.onPermissionChecked(assetState.permissionGranted, assetState.couldAdd, assetState.queuedAsset, assetState.reasonCode);
                }
            }
        }
    }

    /**
     *  Parses the HSS manifest and populates the segmented file from it.
     *
     *  @param assetParams options for creating the asset. See {@link HSSAssetBuilder.HSSAssetParams}.
     *  @param  newSegmentedFile the segmented file to populate
     */
    @Override
    public void createHssAsset(HSSAssetBuilder.HSSAssetParams assetParams, IEngVSegmentedFile newSegmentedFile) {
        markParsing(newSegmentedFile);
        // Unlike the MPEG-DASH path, no mime type settings are passed to the loader.
        KeyedValue content = MasterPlaylistLoader.loadMasterPlaylist(assetParams.getUrl());
        if (content.isUnresolved()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Error on manifest parser - { error: " + (content.getCode()) + ", msg:" + content.getLabel() + "}");
            }
            if(content.code == 2 || content.code == 5) {
                newSegmentedFile.setStatus2(20);
            }
            else
            {
                newSegmentedFile.setStatus2(21);
            }
            assetStore.updateFromParser(newSegmentedFile);
            notifyObserver(assetParams.parserObserver, newSegmentedFile, content.getCode(), content.getLabel(), false, assetParams.isDeferred());
        } else {
            // HssPopulateTask receives the loaded value cast to AssetInfoWrapper.
            PopulateTask task = new HssPopulateTask(assetParams, newSegmentedFile, (AssetInfoWrapper) content.getValue());
            task.configure(downloadManager, context, assetId,config, assetStore, "content://","/content", this, this.parserObserver);
            boolean isPopulateSuccess = task.execute();
            AssetState assetState = new AssetState();
            // No manifest is saved here and no DRM status is checked; success only affects queuing
            // and the permission callback.
            if(isPopulateSuccess){
                if(assetParams.isCacheable()) {
                    assetState = task.segmentState();

                    ensureQueued(newSegmentedFile);
                }
                else if (newSegmentedFile.getDownloadState() < 0) {
                    newSegmentedFile.setStatus2(0);
                    newSegmentedFile.setPaused(true);
                    assetStore.updateFromParser(newSegmentedFile);
                }
            }
            if (newSegmentedFile.getDownloadState() < 0) {
                CnCLogger.Log.warn("HSS Download status not updated correctly at completion of parsing");
                newSegmentedFile.setStatus2(21);
                newSegmentedFile.setPaused(false);
                assetStore.updateFromParser(newSegmentedFile);
            }
            // returnCode 0 and an empty reason are sent whether or not population succeeded.
            notifyObserver(assetParams.parserObserver, newSegmentedFile, 0, "", assetParams.isCacheable() && assetState.permissionGranted, assetParams.isDeferred());
            if(isPopulateSuccess) {
                IQueue.IQueuedAssetPermissionObserver callback = assetParams.permissionObserver;
                if (null != callback) {
                    callback.onPermissionChecked(assetState.permissionGranted, assetState.couldAdd, assetState.queuedAsset, assetState.reasonCode);
                }
            }
        }
    }

    /**
     * Callback for one HLS playlist load. Several handlers can share one ParseState, which carries
     * the queue flag, the URL lists and the first permission result across the playlists of an
     * asset.
     */
    public static class HlsManifestHandler extends ManifestParserBase {

        public SegmentedManifestFactory delegate = new SegmentedManifestFactory() {
            @Override
            public AssetState createManifest(IEngVSegmentedFile newSegmentedFile, AssetParams assetParams) {
                AssetState state = null;
                // state.active is shared, so across all handlers of a ParseState only the first
                // createManifest call reaches the parent. Later calls return null.
                if(!HlsManifestHandler.this.state.active) {
                    state = parent.createManifest(newSegmentedFile, assetParams);
                    HlsManifestHandler.this.state.active = true;
                }
                return state;
            }
        };

        public ManifestDownloader parent;
        public IEngVSegmentedFile file;

        public HlsManifestHandler(ParseState state, ManifestDownloader parent) {
            super(state);
            this.parent = parent;
            // Captured once from state.segmentedFile and used for the error path and for
            // ensureQueued.
            this.file = state.segmentedFile;
        }

        @Override
        public void onDeletionError(int parseStatus, String manifest) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Error on manifest parser - { error: " + parseStatus + ", msg:" + manifest + "}");
            }

            // Same status mapping as createMpdAsset. The message goes out as the reason, and the
            // report is never cacheable or deferred.
            if(parseStatus == 2 ||
                    parseStatus == 5) {
                file.setStatus2(20);
            }
            else
            {
                file.setStatus2(21);
            }
            parent.assetStore.updateFromParser(file);
            parent.notifyObserver(state.params.parserObserver, file, parseStatus, manifest, false, false);
        }

        @Override
        public void onTagged(DeletionTag tag) {
            // The tag is cast to PlaylistInfo. A null URL gives an empty sourceUrl, which is never
            // added to the URL lists.
            PlaylistInfo playlist = (PlaylistInfo) tag;
            URL playlistUrl = playlist.getUrl();
            String reason = "";
            String sourceUrl = playlistUrl == null ? "" : playlist.getUrl().toString();
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Populating manifest from " + sourceUrl);

            // the URL of the first playlist is taken as the preferred URL for this asset
            if(state.allowedUrls.size() == 0 && state.fastPlayUrls.size() == 0 && !TextUtils.isEmpty(sourceUrl)) {
                state.allowedUrls.add(sourceUrl);
                if(state.params.isDeferred()) {
                    state.fastPlayUrls.add(sourceUrl);
                }
            }

            // The two flags tell the task whether this playlist's URL is in the preferred list and
            // in the fast play list. Here only the first playlist's URL is ever added to either
            // list.
            HlsPopulateTask hlsPopulateTask = new HlsPopulateTask(state.params, (VirtuosoSegmentedFile)state.segmentedFile, playlist, state.manifestUrl, state.allowedUrls.contains(sourceUrl), state.fastPlayUrls.contains(sourceUrl), state);
            hlsPopulateTask.configure(parent.downloadManager,
                    parent.context,
                    parent.assetId,
                    parent.config,
                    parent.assetStore,
                    "content://",
                    "/content",
                    state.active? null : delegate,
                    parent.parserObserver);

            boolean isSuccess = hlsPopulateTask.execute();
            if (isSuccess && state.stateHolder == null && hlsPopulateTask.segmentState != null) {
                // keep only the first result
                state.stateHolder = hlsPopulateTask.segmentState;
            }

            // it may be that we have more to process so check for those
            if(!processNextQueued()) {
                // we must all be done now....
                IEngVSegmentedFile file = state.segmentedFile;
                // From here, isSuccess reflects only the last playlist's populate task. Earlier
                // playlists show up only through stateHolder.
                int returnCode = 0;
                AssetState assetState = new AssetState();
                if (isSuccess) {
                    // Cue markers are applied only when ads are enabled and the state has a cue
                    // observer. Setting adSupport to 1 sends writeManifests down its refresh
                    // scheduling branch.
                    if (parent.adsEnabled && (state.observer != null)) {
                        // apply the ad cue markers to the asset
                        file.setAdSupport(1);
                        CueSegmenter segmentParser = new CueSegmenter();
                        segmentParser.applyCuesToSegments(state.observer, file,parent.context);
                        state.observer.bindAsset(file.getType());
                        state.observer.save();
                    }

                    if (state.params.isCacheable()) {
                        // stateHolder may still be null. The checks below then create a fresh
                        // state on a DRM failure, treat the asset as permitted, and skip the
                        // permission callback.
                        assetState = state.stateHolder;
                        parent.ensureQueued(this.file);
                    } else if (file.getDownloadState() < 0) {
                        file.setStatus2(0);
                        file.setPaused(true);
                        parent.assetStore.updateFromParser(file);
                    }
                    // status 19: the DRM check failed
                    if (file.getDownloadState() == 19) {
                        if (assetState == null) {
                            assetState = new AssetState();
                        }
                        assetState.queuedAsset = file;
                        assetState.reasonCode = Integer.MAX_VALUE;
                        returnCode = 8;
                        reason = "DRM Failure";
                    }
                } else {
                    reason = "Populate Failed";
                }

                // Looks up the raw text of the selected playlist, keyed by the URL string set in
                // onHlsPlaylistParsed. When nothing was stored it stays null, and
                // original_manifest, the variant merge and fastplay_manifest are skipped.
                String variablesOut = null;
                if(state.selectedName != null && state.variables.containsKey(state.selectedName)) {
                    variablesOut = state.variables.get(state.selectedName);
                }

                if (file.getDownloadState() < 0) {
                    CnCLogger.Log.warn("HLS Download status not updated correctly at completion of parsing");
                    file.setStatus2(21);
                    file.setPaused(false);
                    parent.assetStore.updateFromParser(file);
                }
                // Unlike the MPEG-DASH and HSS paths, the raw manifest text is passed along, and a
                // null assetState counts as permission granted.
                parent.writeManifests(state.params.parserObserver, file, returnCode, reason, state.params.isCacheable() && ((assetState == null)? true : assetState.permissionGranted), state.params.isDeferred(), variablesOut);
                if (isSuccess) {
                    IQueue.IQueuedAssetPermissionObserver callback = state.params.permissionObserver;
                    if (null != callback && null != assetState) {
                        callback.onPermissionChecked(assetState.permissionGranted, assetState.couldAdd, assetState.queuedAsset, assetState.reasonCode);
                    }
                }
            }
        }

        @Override
        public boolean isCodecAllowed(String codec){
            return parent.isCodecAllowed(codec);
        }

        @Override
        public boolean isGroupAllowed(String group, boolean isAudio){
            return parent.isLanguageAllowed(group, isAudio);
        }

        @Override
        public void reportError(ISegmentedAssetFromParserObserver observer, IEngVSegmentedFile segmentedFile, int returnCode, String reason, boolean isCacheable, boolean isDeferred) {
            // Errors reported this way go through notifyObserver, so no raw manifest text is
            // written for them.
            parent.notifyObserver(observer, segmentedFile, returnCode, reason, isCacheable, isDeferred);
        }

        @Override
        public void fetchPlaylist(ParseState state, URL url, int parseStatus, String manifest, Object cookie){
            // The next playlist loads with a new handler over the same ParseState.
            parent.fetchWithCallback(state, url, parseStatus, manifest, cookie);
        }
    }
}
