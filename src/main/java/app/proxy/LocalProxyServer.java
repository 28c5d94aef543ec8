/*
 * Serves media to an on-device player over local HTTP: handleRequest maps each GET or HEAD path to
 * ad callbacks, an HTML debug browser, generated HLS, DASH or smooth-streaming manifests,
 * decrypted HLS keys, or files on disk. Manifest requests set the static currentFile, segmentMap,
 * passthroughUrls and replacementPaths, and later segment requests use them to find their records,
 * so a segment request normally follows its manifest. When local data is missing or short,
 * fetchMissingSegment and fetchMissingAsset stream the source response to the player while a
 * background write task appends it to the file. passThroughRequest relays a source response
 * without storing it. CryptoUtil keeps stored HLS keys AES-encrypted under a password-derived key.
 */
package app.proxy;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.backplane.store.AssetColumns;
import app.backplane.store.FragmentColumns;
import app.backplane.store.ManifestContract;
import app.proxy.backplane.EventFactory;
import app.download.api.AdManagerOps;
import app.download.api.AssetRecord;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.ItemIterator;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentIterator;
import app.download.api.SegmentRecord;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.download.api.playlist.PlaylistManager;
import app.download.cleanup.PermissionChecker;
import app.download.api.concurrent.NamedTask;
import app.asset.storage.RangeHeader;
import app.mock.BaseHttpServer;
import app.mock.MockResponseBuilder;
import app.mock.ParsedRequest;
import app.mock.PipeSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import okio.BufferedSink;

/**
 * Local HTTP server that serves downloaded manifests, keys and segments for playback and fetches
 * missing content from the original source when needed.
 */
public class LocalProxyServer extends BaseHttpServer {

    /**
     * Static, so every instance and the background map-loading task share it. Keys are request
     * paths, bare file names or absolute file paths, as the manifest builders and
     * findSegmentRecord produce them. Values are the segment records used to find the local file
     * and its source URL. The DASH branch may swap in a synchronized map; the other branches clear
     * and refill whichever map is current.
     */
    public static Map<String, AssetRecord> segmentMap = new HashMap<>();
    /**
     * Maps a local fastplay path to its remote source URL and is filled by writeFastplayManifest.
     * When a fastplay file is absent locally, handleRequest streams from the mapped URL or
     * redirects to it.
     */
    public static Map<String, String> passthroughUrls = new HashMap<>();
    /**
     * Maps a remote URL to a local proxy URL for fastplay rows whose getIndex() is 10. Each pair
     * is applied as a plain text replacement to the fastplay manifest before it is sent.
     */
    public static Map<String, String> replacementPaths = new HashMap<>();
    /**
     * The asset whose manifest was served most recently; segment lookups, fetches and content-type
     * choices all read it. A request whose file name is an asset uuid sets it back to null.
     */
    public static IEngVSegmentedFile currentFile = null;
    /**
     * Copied from the /fp/ test on the latest manifest request; while it is true, no
     * playback_initiated event is sent.
     */
    public static boolean fastplayMode = false;
    /**
     * Keyed by "assetId:type" and holding the clock time at which playback_initiated was sent; it
     * is also the lock for that check. This class only adds entries, so the event goes out once
     * per key for as long as the entry stays.
     */
    public static Map<String, Date> playbackInitiated = new HashMap<>();
    /**
     * Uses the same key form as playbackInitiated, for fastplay_initiated. isPlaybackRecent reads
     * these times to hold back playback_initiated for 5000 ms after a fastplay start.
     */
    public static Map<String, Date> fastplayInitiated = new HashMap<>();

    /**
     * Counters rebuilt by writeFastplayManifest when the asset changes and sent as event
     * parameters by reportFastplayInitiated.
     */
    public int totalFastplaySegments;
    public int filledFastplaySegments;
    /**
     * drmEncrypted becomes true when any ready fastplay row has state 7. drmDownloaded starts true
     * and turns false on the first such row whose isEncrypted() is true.
     */
    public boolean drmEncrypted;
    public boolean drmDownloaded;

    /**
     * port and address together form the proxy's base URL. handleRequest reads address without a
     * null check, so setAddress must run before the first request.
     */
    public int port = 0;
    public InetAddress address = null;

    /**
     * Taken from the context in the constructor; the manifest branches of handleRequest answer 500
     * if it is null.
     */
    public ContentResolver resolver = null;
    public AdManagerOps adTracker;
    public Context context;

    /**
     * Flipped by the /ext/toggle_emulator page. When it is true, every generated URL uses a fixed
     * localhost host instead of the bound address and port.
     */
    public boolean emulatorEnabled = false;

    public final SegmentedAssetManager assetStore;
    public final ClientSettings segmentConfig;
    public final ConfigRegistry configStore;
    public final VirtuosoEventQueue eventSink;
    public PlaylistManager playbackReporter;
    public final PlaybackTimer clock;

    /**
     * Stores the collaborators. context must be non-null, because its content resolver is read
     * immediately.
     */
    public LocalProxyServer(SegmentedAssetManager store, Context context, PlaybackTimer clock, ClientSettings config,
                            ConfigRegistry settings, VirtuosoEventQueue eventQueue, AdManagerOps ads,
                            PlaylistManager reporter) {
        super();
        this.assetStore = store;
        this.context = context;
        this.resolver = context.getContentResolver();
        this.segmentConfig = config;
        this.configStore = settings;
        this.eventSink = eventQueue;
        this.adTracker = ads;
        this.playbackReporter = reporter;
        this.clock = clock;
    }

    /**
     * Returns the segment map between URL and segment
     */
    public static Map getSegmentMap() { return segmentMap; }

    /**
     * Returns the currently playing file
     */
    public static IEngVSegmentedFile getCurrentFile() { return currentFile; }

    /**
     * Returns the segment's getFilePath() value. When that is null, the segment is reset once and
     * read again, which can still yield null. The result serves both as the path part of manifest
     * URLs and as the segmentMap key, so later requests and lookups match exactly.
     */
    public static String segmentUrl(SegmentRecord segment) {
        String key = segment.getFilePath();
        if (key == null) {
            segment.reset();
            key = segment.getFilePath();
        }
        return key;
    }

    /**
     * Static bridge that lets the background map-loading task call the instance method. Like
     * resolveSegmentUrl, it also stores the built path into the record's assetId.
     */
    public static String resolveSegmentPath(LocalProxyServer proxy, AssetRecord item, IEngVSegmentedFile file) {
        String path = proxy.resolveSegmentUrl(item, file);
        return path;
    }

    /**
     * Writes one element of the stored DASH manifest tree, including its children, as XML.
     */
    public static StringBuilder appendMpdElement(Context context, StringBuilder builder, IEngVSegmentedFile file,
                                                 SegmentRecord parent, SegmentRecord element, String host) {
        // The element name is kept in getLocalPath(). baseDir is the asset's manifest URL: it is
        // stripped from SegmentBase URLs below and appended to host for the MPD BaseURL.
        String tag = element.getLocalPath();
        String baseDir = file.getManifestUrl();
        // For these two tags a BaseURL line is written before the element's own opening tag, taken
        // from child rows where isReady() is false. SegmentTemplate uses the first such child's
        // getMimeType() plus a slash and stops. SegmentBase writes each such child's path relative
        // to baseDir, so "/m/a/v1/s.mp4" under baseDir "/m/a/" becomes "v1/s.mp4".
        if ("SegmentBase".equals(tag) || "SegmentTemplate".equals(tag)) {
            SegmentIterator children = null;
            try {
                // Children come from the element's getIndex2() page queried with the flag false.
                // The same page query is repeated for Initialization and SegmentURL below, and
                // each iterator is closed in its finally block.
                children = file.getSegmentsPage(context, element.getIndex2(), false);
                while (children.hasNext()) {
                    SegmentRecord child = (SegmentRecord) children.next();
                    if (child == null) {
                        break;
                    }
                    if (!child.isReady()) {
                        if ("SegmentTemplate".equals(tag)) {
                            builder.append("<BaseURL>");
                            builder.append(child.getMimeType());
                            builder.append("/");
                            builder.append("</BaseURL>");
                            builder.append("\r\n");
                            break;
                        }
                        if ("SegmentBase".equals(tag)) {
                            builder.append("<BaseURL>");
                            builder.append(segmentUrl(child).replace(baseDir, ""));
                            builder.append("</BaseURL>");
                            builder.append("\r\n");
                        }
                    }
                }
            } finally {
                if (children != null) {
                    children.close();
                }
            }
        }
        builder.append("<");
        builder.append(tag);
        // The attribute text is stored preformatted in getAssetId() and appended with no
        // separator, so any leading space must already be in the stored text.
        String attributes = element.getAssetId();
        if (!TextUtils.isEmpty(attributes)) {
            builder.append(attributes);
        }
        // Initialization elements get a sourceURL attribute pointing at the proxy (host plus the
        // child's local path) for each child row where isReady() is false.
        if (tag.equals("Initialization")) {
            SegmentIterator children = null;
            try {
                children = file.getSegmentsPage(context, element.getIndex2(), false);
                while (children.hasNext()) {
                    SegmentRecord child = (SegmentRecord) children.next();
                    if (child == null) {
                        break;
                    }
                    if (!child.isReady()) {
                        builder.append(" sourceURL=\"");
                        builder.append(host + segmentUrl(child));
                        builder.append("\"");
                    }
                }
            } finally {
                if (children != null) {
                    children.close();
                }
            }
        }
        String value = element.getRawData();
        boolean appendValue = true;
        // A SegmentURL inside a SegmentList is matched by its raw value against the getByteRange()
        // of the list's children. The first match gets a media attribute holding the local proxy
        // URL. For these elements the raw value is never written as text, whether or not a match
        // was found.
        if (parent != null && "SegmentList".equals(parent.getLocalPath()) && "SegmentURL".equals(tag)) {
            SegmentIterator children = null;
            try {
                children = file.getSegmentsPage(context, parent.getIndex2(), false);
                while (children.hasNext()) {
                    SegmentRecord child = (SegmentRecord) children.next();
                    if (child == null) {
                        break;
                    }
                    if (!child.isReady() && value.equals(child.getByteRange())) {
                        builder.append(" media=\"");
                        builder.append(host + segmentUrl(child));
                        builder.append("\"");
                        break;
                    }
                }
            } finally {
                if (children != null) {
                    children.close();
                }
            }
            appendValue = false;
        }
        builder.append(">");
        builder.append("\r\n");
        // The element text and the extra lines from getName2() follow the opening tag, each on its
        // own line.
        if (appendValue && !TextUtils.isEmpty(value)) {
            builder.append(value);
            builder.append("\r\n");
        }
        String extraData = element.getName2();
        if (!TextUtils.isEmpty(extraData)) {
            builder.append(extraData);
            builder.append("\r\n");
        }
        // The root MPD gets an absolute BaseURL of host plus the manifest directory, so relative
        // segment URLs in the stored tree resolve through this proxy.
        if (tag.equals("MPD")) {
            builder.append("<BaseURL>");
            builder.append(host + baseDir);
            builder.append("</BaseURL>");
            builder.append("\r\n");
        }
        // Recurses into the child elements of the page queried with the flag true. It skips the
        // row carrying the element's own sequence, rows where isReady() is false and rows with
        // state 7. Each call appends its own closing tag, so the nesting in the output follows the
        // stored tree.
        SegmentIterator children = null;
        try {
            children = file.getSegmentsPage(context, element.getIndex2(), true);
            while (children.hasNext()) {
                SegmentRecord child = (SegmentRecord) children.next();
                if (child == null) {
                    break;
                }
                if (child.getSequence() != element.getSequence() && child.isReady() && child.getState() != 7) {
                    builder = appendMpdElement(context, builder, file, element, child, host);
                }
            }
        } finally {
            if (children != null) {
                children.close();
            }
        }
        return builder.append("</").append(tag).append(">").append("\r\n");
    }

    public static StringBuilder buildManifestXml(Context context, StringBuilder builder, IEngVSegmentedFile file, String host) {
        // A null builder is replaced by a new one; a caller can pass a builder that already holds
        // the XML declaration.
        StringBuilder output = builder == null ? new StringBuilder() : builder;
        SegmentRecord root = null;
        SegmentIterator items = null;
        try {
            // Only the first row matching isRaw=1 AND rawId=0 is used as the tree root. The
            // iterator is closed before the recursion opens its own iterators. With no such row,
            // the builder is returned unchanged.
            items = file.queryPendingSegments(context, "isRaw=1 AND rawId=0", null);
            if (items.hasNext()) {
                root = (SegmentRecord) items.next();
            }
        } finally {
            if (items != null) {
                items.close();
            }
        }
        return root != null ? appendMpdElement(context, output, file, null, root, host) : output;
    }

    /**
     * Reads the whole file as UTF-8. Returns null when the file is absent or any read error
     * occurs; callers take null as the cue to build the manifest from stored rows instead.
     */
    public static String readManifestFile(String uri) {
        String text = null;
        File master = new File(uri);
        if (master.exists()) {
            okio.BufferedSource source = null;
            try {
                source = okio.Okio.buffer(okio.Okio.source(master));
                text = source.readUtf8();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                if (source != null) {
                    try {
                        source.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return text;
    }

    /**
     * Sends fastplay_initiated at most once per "assetId:type" key, holding the map's lock across
     * the check, the send and the record. currentFile must be non-null; writeFastplayManifest sets
     * it before calling here.
     */
    public final void reportFastplayInitiated() {
        synchronized (fastplayInitiated) {
            if (!fastplayInitiated.containsKey(currentFile.getAssetId() + ":" + currentFile.getType())) {
                String networkType = (CommonUtil.NetworkUtil.isOnCellular(context) ? "cellular" : "wifi");
                IEngVEvent event = EventFactory.createTaggedEvent("fastplay_initiated", currentFile.getAssetId(), currentFile.getUniqueKey(), networkType);
                event.setPriority(currentFile.getType());
                event.reset();
                HashMap<String, String> parametersMap = new HashMap<String, String>();
                parametersMap.put("total_fastplay_seg", "" + totalFastplaySegments);
                parametersMap.put("filled_fastplay_seg", "" + filledFastplaySegments);
                // drm_status is "not_needed" when drmEncrypted is false. With drmEncrypted true it
                // is "not_downloaded" when drmDownloaded is false and "downloaded" when
                // drmDownloaded is true.
                parametersMap.put("drm_status", drmEncrypted ? (drmDownloaded ? "downloaded" : "not_downloaded") : "not_needed");
                event.setParameters(parametersMap);
                eventSink.buildUri(event);
                // The recorded clock time lets isPlaybackRecent hold back playback_initiated for
                // the next 5000 ms.
                fastplayInitiated.put(currentFile.getAssetId() + ":" + currentFile.getType(), new Date(clock.getElapsed()));
            }
        }
    }

    @Override
    public MockResponseBuilder serve(ParsedRequest request, Executor executor) {
        // All request handling runs in handleRequest; the executor is passed on for background
        // file writes and map loading.
        return handleRequest(request, executor);
    }

    public final MockResponseBuilder handleAdDispatch(Uri response) {
        // Expects exactly three path segments. For example, "/ads/impression/12" gives ["ads",
        // "impression", "12"], so type 1 and segment 12 go to scheduleAdBreak and the reply is
        // 200. A wrong segment count, an unknown type or a non-numeric id gets 500.
        List<String> segments = response.getPathSegments();
        if (segments.size() == 3) {
            String adType = segments.get(1);
            String adSegment = segments.get(2);
            try {
                int segment = Integer.parseInt(adSegment);
                int type;
                if ("adtracking".equalsIgnoreCase(adType)) {
                    type = 2;
                } else if ("impression".equalsIgnoreCase(adType)) {
                    type = 1;
                } else if ("error".equalsIgnoreCase(adType)) {
                    type = 3;
                } else {
                    CnCLogger.Log.warn("Unrecognised ad type: " + adType);
                    MockResponseBuilder error = new MockResponseBuilder();
                    error.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                    return error;
                }
                adTracker.scheduleAdBreak(type, segment);
            } catch (NumberFormatException nfe) {
                CnCLogger.Log.warn("Unrecognised ad id: " + adSegment);
                MockResponseBuilder error = new MockResponseBuilder();
                error.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                return error;
            }
        } else {
            CnCLogger.Log.warn("Unrecognised ad dispatch: " + response.getPath());
            MockResponseBuilder error = new MockResponseBuilder();
            error.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
            return error;
        }
        MockResponseBuilder ok = new MockResponseBuilder();
        ok.setStatus("HTTP/1.1 200 OK");
        return ok;
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    public final MockResponseBuilder handleReferenceBrowser(Uri parsedUri, String host, String pathName, String prefix) {
        MockResponseBuilder response = new MockResponseBuilder();
        // The debug pages answer only when the client package equals this fixed authority string;
        // otherwise the request gets 404 and an error is logged.
        if (prefix.equals("com.briridor.virtuososdk.provider.reference")) {
            StringBuilder output = new StringBuilder();
            output.append("<!DOCTYPE html>");
            output.append("<html><body>");
            if (pathName.equalsIgnoreCase("list")) {
                Cursor c = null;
                try {
                    // Lists the assets with contentType 4. HLS playlists link to "/ext/<uuid>",
                    // which comes back into this method and reaches the video-page branch. Other
                    // playlists link to an external player page, passing host plus the playlist
                    // path.
                    c = assetStore.queryFiltered(
                            new String[]{"uuid", "playlist", "description", "assetId"},
                            "contentType=?",
                            new String[]{"4"});
                    if (c != null) {
                        int playlistCol = c.getColumnIndex("playlist");
                        int descriptionCol = c.getColumnIndex("description");
                        int uuidCol = c.getColumnIndex("uuid");
                        int assetIdCol = c.getColumnIndex("assetId");
                        while (c.moveToNext()) {
                            String key = c.getString(playlistCol);
                            if (key.contains(".m3u8")) {
                                output.append("<a href=\"").append(host).append("/ext/").append(c.getString(uuidCol)).append("\">").append(c.getString(descriptionCol) + " - " + c.getString(assetIdCol)).append("</a>");
                                output.append("<br />");
                            } else {
                                output.append("<a href=\"http://amsplayer.azurewebsites.net/?player=silverlight&format=smooth&url=").append(host);
                                // The stored playlist value starts with the proxy base URL
                                // published by setPort and setAddress. Removing that base leaves a
                                // path, which is appended to host with a slash added when it is
                                // missing.
                                String ending = key.replace(CommonUtil.getSdkPackage(), "");
                                if (!ending.startsWith("/")) {
                                    output.append("/");
                                }
                                output.append(ending);
                                output.append("\">")
                                        .append(c.getString(descriptionCol) + " - " + c.getString(assetIdCol))
                                        .append("</a>");
                                output.append("<br />");
                            }
                        }
                    }
                } catch (Exception e) {
                    // the listing ends at the first failure
                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            } else if (pathName.equalsIgnoreCase("toggle_emulator")) {
                // The switch affects the host used by every later request, including the links on
                // these pages.
                emulatorEnabled = !emulatorEnabled;
                output.append("Proxy Server using localhost urls = " + emulatorEnabled);
            } else if (pathName.equalsIgnoreCase("db_file")) {
                // The three db_* pages dump a content provider table through appendTable, which
                // reads the fields, uuid and list_fields query parameters of this request.
                Uri manifestUri = AssetColumns.AssetContentColumns.contentUri(prefix);
                output = appendTable(output, manifestUri, parsedUri);
            } else if (pathName.equalsIgnoreCase("db_root")) {
                Uri manifestUri = ManifestContract.getContentUri(prefix);
                output = appendTable(output, manifestUri, parsedUri);
            } else if (pathName.equalsIgnoreCase("db_frag")) {
                Uri manifestUri = FragmentColumns.fragmentUri(prefix);
                output = appendTable(output, manifestUri, parsedUri);
            } else {
                // Any other name is looked up as an asset. Only segmented assets get a video page;
                // anything else gets 404.
                IIdentifier found = assetStore.findAssetByUrl(pathName);
                if (!(found instanceof IEngVSegmentedFile)) {
                    response.setStatus("HTTP/1.1 404 NOT FOUND");
                    return response;
                }
                IEngVSegmentedFile file = (IEngVSegmentedFile) found;
                // getSegmentLimit() and getFailedSegmentCount() supply the video width and height.
                // When the first returns -1, the size becomes 640 by 480.
                int w = file.getSegmentLimit();
                int h = file.getFailedSegmentCount();
                if (w == -1) {
                    w = 640;
                    h = 480;
                }
                String vUrl = null;
                try {
                    // If getUrl() throws, no video element is written and the page still returns
                    // 200 with an otherwise empty body.
                    URL uri = file.getUrl();
                    vUrl = uri.getPath();
                } catch (Exception e) {

                }
                if (vUrl != null) {
                    output.append("<video id=\"video\" width=\"" + w + "\" height=\"" + h + "\" autoplay controls>");
                    output.append("<source src=\"")
                            .append(host)
                            .append(vUrl)
                            .append("\" ")
                            .append("type=\"application/x-mpegURL\" />");
                    output.append("</video>");
                }
            }
            output.append("</body></html>");
            response.setStatus("HTTP/1.1 200 OK");
            response.addHeader("content-type", "text/html");
            response.setBody(output.toString());
        } else {
            response.setStatus("HTTP/1.1 404 NOT FOUND");
            CnCLogger.Log.error(
                    "Cannot use external browser unless through reference app.");
        }
        return response;
    }

    /**
     * Routing order: method check, URL decode, ad callbacks, debug pages, path mapping, the
     * cross-domain policy and the media-root check. After those come fastplay, missing files,
     * keys, media files, DASH, HLS variants and, last, smooth-streaming manifests. Manifest
     * branches set currentFile and refill segmentMap before they return.
     */
    public final MockResponseBuilder handleRequest(ParsedRequest request, Executor executor) {

        // address must already be set. With the emulator switch on, all URLs written into
        // manifests use the fixed localhost host instead of this one.
        final String hostname = "http://" + address.getHostAddress() + ":" + port;
        String host = emulatorEnabled ? "http://127.0.0.1:5000" : hostname;
        CnCLogger logger = CnCLogger.Log;

        if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            logger.debug("Handling Request");
        }

        // Only GET and HEAD are served, matched case-insensitively; anything else gets 501 before
        // any path work.
        String method = request.getMethod();
        method = method.toUpperCase(Locale.ENGLISH);
        boolean isHead = method.equals("HEAD");
        if (!method.equals("GET") && !isHead) {
            MockResponseBuilder notImplement = new MockResponseBuilder();
            notImplement.setStatus("HTTP/1.1 501 Not Implemented");
            return notImplement;
        }

        String rawUri = request.getPath();

        Uri parsedUri = null;
        // The whole raw path, query included, is URL-decoded before parsing. writeRootManifest
        // URL-encodes each media playlist URI together with its ?type=&lang=&sub= query, so
        // decoding here turns %3F and %26 back into a real query that getQueryParameter can read.
        try {
            parsedUri = Uri.parse(URLDecoder.decode(rawUri, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            parsedUri = Uri.parse(URLDecoder.decode(rawUri));
        }
        String uri = parsedUri.getPath();
        String query = parsedUri.getQuery();

        // Ad callbacks are answered before any logging or file mapping.
        if (uri.startsWith("/ads/")) {
            return handleAdDispatch(parsedUri);
        }

        if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            logger.debug("THEPROXYREQUEST INT received request: " + rawUri);
            logger.debug("THEPROXYREQUEST INT HEADERS: " + request.getHeaders().toString());
        }

        // The request path is used directly as a filesystem path. pathName is its last component
        // and is used for the extension checks and map lookups.
        File srcFile = new File(uri);
        String pathName = srcFile.getName();
        String srcFileName = pathName.toLowerCase(Locale.US);
        String fullPath = srcFile.getAbsolutePath().toLowerCase(Locale.US);
        boolean isExtern = uri.startsWith("/ext/");
        String prefix = CommonUtil.getClientPackage(context);

        MockResponseBuilder resp = new MockResponseBuilder();
        // HEAD is marked on the response up front, so every branch below can fill in status and
        // headers while the body is left out. HEAD requests also skip map rebuilding and event
        // sending further down.
        if (isHead) {
            resp.markHeadOnly();
        }
        if (isExtern) {
            return handleReferenceBrowser(parsedUri, host, pathName, prefix);
        }
        // The type flags come from the file name alone: .m3u8 means HLS, .mpd means DASH, a last
        // component of "manifest" in any case means smooth streaming, and crossdomain.xml gets a
        // fixed policy.
        boolean isHLS = pathName.endsWith(".m3u8");
        boolean isDASH = pathName.endsWith(".mpd");
        boolean isHSS = srcFileName.equals("manifest");
        boolean isCrossDomain = srcFileName.equals("crossdomain.xml");

        // true only for the HLS root playlist
        boolean isPlaylist = false;
        if (isHLS) {
            isPlaylist = pathName.equalsIgnoreCase("playlist.m3u8");
        }
        // Any path containing /fp/, compared in lower case, is a fastplay request.
        boolean isFastplay = fullPath.contains("/fp/");
        File file;
        // A smooth-streaming fragment path keeps the part before the first occurrence of the
        // client package and appends the fragment name. So
        // "/r/d/<pkg>/QualityLevels(1)/Fragments(v=0)" maps to "/r/d/Fragments(v=0)".
        if (fullPath.contains("/qualitylevels(") && fullPath.contains("/fragments(") && fullPath.contains(".ism")) {
            int uuidIndex = srcFile.getAbsolutePath().indexOf(prefix);
            String repUrl = srcFile.getAbsolutePath().substring(0, uuidIndex);
            repUrl = repUrl + pathName;
            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                logger.debug("hss fragment path: " + repUrl);
            }
            file = new File(repUrl);
        } else {
            // A media path that does not exist is retried with "/<client package>" removed.
            // Manifest paths are kept as requested, because manifests are generated.
            if (!srcFile.exists() && !isHLS && !isPlaylist && !isHSS && !isDASH) {
                file = new File(uri.replace("/" + prefix, ""));
            } else {
                file = srcFile;
            }
        }

        // A zero length covers both a missing file and an empty one. Media requests then look for
        // the record under the request path, the file name and the absolute path, in that order.
        // This lookup may also query the database through findSegmentRecord.
        if (file.length() == 0 && !isHLS && !isPlaylist && !isHSS && !isDASH) {
            List<String> segmentUrls = Arrays.asList(uri, pathName, file.getAbsolutePath());
            File additional = findSegmentFile(segmentMap, segmentUrls);
            if (additional != null) {
                file = additional;
            }
        }

        if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            logger.debug("requesting file " + file.getName());
        }

        // The cross-domain policy is served for any path with this name, before the media-root
        // check.
        if (isCrossDomain) {
            resp.setStatus("HTTP/1.1 200 OK");
            resp.addHeader("content-type", "text/html");
            String content = "<?xml version=\"1.0\" ?><cross-domain-policy><site-control permitted-cross-domain-policies=\"master-only\"/><allow-access-from domain=\"*\"/><allow-http-request-headers-from domain=\"*\" headers=\"*\"/></cross-domain-policy>";
            resp.setBody(content);
            return resp;
        }
        // only files inside the media root that the SDK downloads into are served
        if (!isInsideMediaRoot(file)) {
            resp.setStatus("HTTP/1.1 404 NOT FOUND");
            logger.error("File " + file.getPath() + " not found");
            return resp;
        }
        // This block handles every request except smooth-streaming manifests, which are served
        // after it.
        if (!isHSS) {
            // A fastplay file that is not on disk is either relayed from its mapped source URL or
            // treated as a fastplay manifest request.
            if (!file.exists() && isFastplay) {
                if (passthroughUrls.containsKey(uri)) {
                    String header = request.getHeader("Range");
                    if (header == null) {
                        header = "";
                    }
                    // A missing file has length 0, so the range is parsed with that length; only
                    // its start and end are passed on to the upstream request.
                    RangeHeader range = new RangeHeader(header, file.length());
                    RangeHeader.ByteRange b_range = range.parse();
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        logger.debug("Delivering fastplay file via passthrough: " + pathName);
                    }
                    // When the relay yields no body, the player is redirected to the source URL
                    // with 301.
                    if (!passThroughRequest(resp, passthroughUrls.get(uri), b_range)) {
                        resp.addHeader("Location", passthroughUrls.get(uri));
                        resp.setStatus("HTTP/1.1 301 Moved Permanently");
                    }
                    return resp;
                }
                File parent = file.getParentFile();
                if (parent != null) {
                    parent = parent.getParentFile();
                }
                if (parent != null) {
                    String wholePathName = parent.getName();
                    parent = parent.getParentFile();
                    if (parent != null) {
                        String uuid = parent.getName();
                        PermissionChecker checker = new PermissionChecker();
                        // Only a result of 1 lets the manifest through; any other value gives 403.
                        int isActive = checker.checkAssetPermission(uuid);
                        if (isActive == 1) {
                            // The root playlist names read the stored file "fastplay_manifest".
                            // Any other name reads a stored file with the same name, in lower
                            // case, from the asset's manifest directory.
                            if (isPlaylist || pathName.equalsIgnoreCase("playlist.mpd")) {
                                writeFastplayManifest(resp, parent, uuid, host, wholePathName, "fastplay_manifest");
                            } else {
                                writeFastplayManifest(resp, parent, uuid, host, wholePathName, srcFileName);
                            }
                        } else {
                            resp.setStatus("HTTP/1.1 403 FORBIDDEN");
                        }
                    } else {
                        resp.setStatus("HTTP/1.1 404 NOT FOUND");
                        logger.error("Parent for File auth " + file.getPath() + " not found");
                    }
                } else {
                    resp.setStatus("HTTP/1.1 404 NOT FOUND");
                    logger.error("Parent auth for File " + file.getPath() + " not found");
                }
                return resp;
            }
            // Reached for a missing media file or a missing root playlist. Missing variant
            // playlists and DASH manifests go on to be generated further below.
            if (!file.exists() && ((!isDASH && !isHLS) || isPlaylist)) {
                // The root playlist layout is <uuid>/<asset name>/playlist.m3u8. After the
                // permission check, the uuid directory and the asset name are passed to
                // writeRootManifest.
                if (isPlaylist) {
                    File parent = file.getParentFile();
                    if (parent == null) {
                        resp.setStatus("HTTP/1.1 404 NOT FOUND");
                        logger.error("Parent auth for File " + file.getPath() + " not found");
                        return resp;
                    }
                    String assetName = parent.getName();
                    File assetDir = parent.getParentFile();
                    if (assetDir == null) {
                        resp.setStatus("HTTP/1.1 404 NOT FOUND");
                        logger.error("Parent for File auth " + file.getPath() + " not found");
                        return resp;
                    }
                    String uuid = assetDir.getName();
                    PermissionChecker checker = new PermissionChecker();
                    if (checker.checkAssetPermission(uuid) != 1) {
                        resp.setStatus("HTTP/1.1 403 FORBIDDEN");
                        return resp;
                    }
                    writeRootManifest(resp, assetDir, uuid, host, assetName);
                    return resp;
                }
                // Only files known to the segment map are fetched from their source; an unknown
                // missing file gets 404.
                if (segmentMap.containsKey(uri) || segmentMap.containsKey(pathName) || segmentMap.containsKey(file.getAbsolutePath())) {
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        logger.debug("File missing - request remote and store");
                    }
                    if (!fetchMissingSegment(resp, file, pathName, uri, prefix, null, executor)) {
                        logger.error("Failed to fetch any remote content for: " + uri);
                        resp.setStatus("HTTP/1.1 404 NOT FOUND");
                    }
                } else {
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        logger.debug("NOT IN MAP");
                    }
                    resp.setStatus("HTTP/1.1 404 NOT FOUND");
                    logger.error("File " + file.getPath() + " not found");
                }
                return resp;
            }
            // Manifests skip the readability check because they are generated; a directory is
            // always refused with 403.
            if ((!isDASH && !isHLS && !file.canRead()) || file.isDirectory()) {
                resp.setStatus("HTTP/1.1 403 FORBIDDEN");
                logger.error("Cannot read file " + file.getPath());
                return resp;
            }
            // A playlist.m3u8 that exists on disk is sent exactly as stored, without regeneration.
            if (isPlaylist) {
                try {
                    okio.Buffer sink = new okio.Buffer();
                    sink.writeAll(okio.Okio.source(file));
                    resp.setStatus("HTTP/1.1 200 OK");
                    resp.addHeader("content-type", "application/x-mpegURL");
                    resp.setBody(sink);
                } catch (Exception e) {
                    resp.setStatus("HTTP/1.1 404 NOT FOUND");
                }
                return resp;
            }
            if (!isHLS && !isDASH) {
                // Keys are stored encrypted. Up to 4096 bytes are read in one call, decrypted with
                // the key derived from the config settings, and sent in clear. A decryption
                // failure, an empty result or an empty file leads to a fresh fetch from the
                // source. If that fetch also fails, the status is 500 when a local file exists and
                // 404 otherwise.
                if (pathName.endsWith(".key")) {
                    boolean delivered = false;
                    if (file.length() > 0) {
                        BufferedInputStream stream = null;
                        try {
                            byte[] bs = new byte[4096];
                            stream = new BufferedInputStream(new FileInputStream(file));
                            int read = stream.read(bs);
                            byte[] encrypted = new byte[read];
                            System.arraycopy(bs, 0, encrypted, 0, read);
                            byte[] key = CryptoUtil.decrypt(CryptoUtil.createKeyParams(configStore), encrypted);
                            if (key == null || key.length == 0) {
                                throw new Exception("encryption key is empty after decryption");
                            }
                            okio.Buffer body = new okio.Buffer();
                            body.write(key);
                            resp.setStatus("HTTP/1.1 200 OK");
                            resp.addHeader("content-type", "application/octet-stream");
                            resp.setBody(body);
                            delivered = true;
                        } catch (Exception e) {
                            CnCLogger.Log.error("Failed on decryption [" + e.getClass().getSimpleName() + "] "
                                    + e.getMessage());
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch (Exception e2) {
                                }
                            }
                        }
                    }
                    if (!delivered) {
                        if (!fetchMissingSegment(resp, file, pathName, uri, prefix, null, executor)) {
                            resp.setStatus(file.length() > 0 ? "HTTP/1.1 500 INTERNAL SERVER ERROR"
                                    : "HTTP/1.1 404 NOT FOUND");
                        }
                    }
                    return resp;
                }
                int extIndex = pathName.lastIndexOf(".");
                IAsset asset;
                // a request named after an asset uuid is a non-segmented download
                if (extIndex > 0 && pathName.substring(0, extIndex).toLowerCase()
                        .matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) {
                    // A request named after a uuid is served as a standalone download. Clearing
                    // the segmented context makes the branches below use the asset's own state and
                    // URL. Only the part before the last dot is matched, in lower case, and the
                    // pattern requires a version digit from 1 to 5 and a variant digit of 8, 9, a
                    // or b.
                    currentFile = null;
                    fastplayMode = false;
                    IIdentifier identifier = assetStore.findAssetByUrl(pathName.substring(0, extIndex));
                    if (identifier != null) {
                        asset = (IAsset) identifier;
                    } else {
                        asset = null;
                    }
                } else {
                    asset = null;
                }
                // While a segmented asset is playing, it replaces the looked-up asset for the
                // event check and the delivery decisions below.
                if (currentFile != null) {
                    asset = currentFile;
                }
                if (asset != null && !isHead) {
                    // playback_initiated is sent once per "assetId:type", for a non-HEAD request,
                    // when the download state is 10, neither the request nor the mode is fastplay,
                    // and fastplay_initiated was not sent for the same key in the last 5000 ms.
                    // For example, fastplay at clock 10000 and this request at 13000 gives 3000 <
                    // 5000, so nothing is sent.
                    synchronized (playbackInitiated) {
                        if (asset.getDownloadState() == 10 && !isFastplay && !fastplayMode
                                && !playbackInitiated.containsKey(asset.getAssetId() + ":" + asset.getType())
                                && !isPlaybackRecent(asset.getAssetId() + ":" + asset.getType())) {
                            String networkType = CommonUtil.NetworkUtil.isOnCellular(context) ? "cellular" : "wifi";
                            IEngVEvent event = EventFactory.createTaggedEvent("playback_initiated", asset.getAssetId(), asset.getUniqueKey(), networkType)
                                    .setPriority(asset.getType());
                            event.deliver(context, CommonUtil.getClientPackage(context));
                            playbackReporter.hasItem(asset.getAssetId(), clock.getElapsed());
                            playbackInitiated.put(asset.getAssetId() + ":" + asset.getType(), new Date(clock.getElapsed()));
                        }
                    }
                }
                // The record is looked up by request path, then by file name, then by absolute
                // path.
                AssetRecord record;
                if (currentFile != null) {
                    record = segmentMap.get(uri);
                    if (record == null) {
                        record = segmentMap.get(pathName);
                    }
                    if (record == null) {
                        record = segmentMap.get(file.getAbsolutePath());
                    }
                    // An empty or missing local file is swapped for the record's stored path; when
                    // that path is absent it is built and cached in assetId.
                    if (file.length() == 0 && record != null) {
                        String localPath = record.assetId == null ? resolveSegmentUrl(record, currentFile) : record.assetId;
                        file = new File(localPath);
                    }
                } else {
                    record = null;
                }
                okio.BufferedSource localSource = null;
                try {
                    String header = request.getHeader("Range");
                    if (header == null) {
                        header = "";
                    }
                    // The Range header is resolved against the local file length; a missing header
                    // is passed as an empty string.
                    RangeHeader range = new RangeHeader(header, file.length());
                    RangeHeader.ByteRange byteRange = range.parse();
                    boolean satisfiable = range.isSatisfiable();
                    if (satisfiable && file.length() > 0) {
                        if (!range.hasRange()) {
                            // The whole file is served locally only when a segmented asset is
                            // playing or the asset's state is 10, and the record is either absent
                            // or has index 10. Otherwise the rest is fetched from the source; if
                            // that fails, whatever is on disk is sent.
                            if ((currentFile != null || asset.getDownloadState() == 10)
                                    && (record == null || record.index == 10)) {
                                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    logger.debug("Deliver complete file from local");
                                }
                                localSource = okio.Okio.buffer(okio.Okio.source(file));
                                resp.setSourceResponse(localSource, file.length(), null);
                            } else {
                                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    logger.debug("No range requested. Starting point satisfiable but download incomplete");
                                }
                                boolean fetched;
                                if (currentFile != null) {
                                    fetched = fetchMissingSegment(resp, file, pathName, uri, prefix, null, executor);
                                } else {
                                    fetched = fetchMissingAsset(resp, file, pathName, uri, asset, prefix, null, executor);
                                }
                                if (!fetched) {
                                    if (file.length() > 0) {
                                        localSource = okio.Okio.buffer(okio.Okio.source(file));
                                        resp.setSourceResponse(localSource, file.length(), null);
                                    } else {
                                        resp.setStatus("HTTP/1.1 404 NOT FOUND");
                                        if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                            logger.info("Could not send file which was not marked complete: " + pathName);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                logger.debug("Deliver partial range from local");
                            }
                            // A requested range inside the local file is read into memory: the
                            // stream skips to the start, then reads length() bytes into one
                            // buffer.
                            BufferedInputStream rangeStream = null;
                            try {
                                rangeStream = new BufferedInputStream(new FileInputStream(file));
                                rangeStream.skip(byteRange.start);
                                byte[] data = new byte[(int) byteRange.length()];
                                rangeStream.read(data);
                                okio.Buffer body = new okio.Buffer();
                                body.write(data);
                                resp.setBody(body);
                            } finally {
                                if (rangeStream != null) {
                                    try {
                                        rangeStream.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                        // The content type is set only for a segmented asset whose
                        // getSegmentCount() is not 7. It is the record's name when present and
                        // video/MP2T otherwise.
                        if (currentFile != null && currentFile.getSegmentCount() != 7) {
                            String mimeType = "video/MP2T";
                            if (record != null && record.name != null) {
                                mimeType = record.name;
                            }
                            resp.addHeader("content-type", mimeType);
                        }
                    } else if (!isFastplay) {
                        double expectedSize = -1.0;
                        String remoteUrl;
                        if (currentFile == null) {
                            remoteUrl = asset.getLocalPath();
                            expectedSize = asset.getExpectedSize();
                        } else if (record == null) {
                            remoteUrl = null;
                        } else {
                            remoteUrl = record.key;
                            expectedSize = record.durationSeconds;
                        }
                        // When the source is known to be larger than the local file, the range is
                        // re-parsed against that size, so an open-ended request gets a real end.
                        if (expectedSize > 0.0 && expectedSize > file.length()) {
                            byteRange = new RangeHeader(header, (long) expectedSize).parse();
                        }
                        // When the requested start is at most one byte past the local end, the
                        // fetched data is appended to the file. With 1000 local bytes, bytes=1001-
                        // gives 1000 >= 1000, so it is fetched and stored. bytes=3000- gives 1000
                        // >= 2999, which is false, so the range is only relayed from the source
                        // without storing.
                        if (file.length() >= byteRange.start - 1) {
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                logger.debug("Range not available - request from remote and store");
                            }
                            boolean fetched;
                            if (currentFile != null) {
                                fetched = fetchMissingSegment(resp, file, pathName, uri, prefix, byteRange, executor);
                            } else {
                                fetched = fetchMissingAsset(resp, file, pathName, uri, asset, prefix, byteRange, executor);
                            }
                            if (!fetched) {
                                resp.setStatus("HTTP/1.1 404 NOT FOUND");
                                if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                    logger.info("Could not send file which did not contain a satisfiable range: " + pathName);
                                }
                            }
                            return resp;
                        }
                        if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            logger.debug("Range not available and non-continuous range - request from remote");
                        }
                        if (!passThroughRequest(resp, remoteUrl, byteRange)) {
                            resp.addHeader("Location", remoteUrl);
                            resp.setStatus("HTTP/1.1 301 Moved Permanently");
                        }
                        return resp;
                    } else if (passthroughUrls.containsKey(uri)) {
                        if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            logger.debug("Delivering fastplay file from remote: " + pathName);
                        }
                        if (!passThroughRequest(resp, passthroughUrls.get(uri), byteRange)) {
                            resp.addHeader("Location", passthroughUrls.get(uri));
                            resp.setStatus("HTTP/1.1 301 Moved Permanently");
                        }
                        return resp;
                    }
                    // Every path that did not return above, local deliveries included, gets its
                    // final status and headers, such as Content-Range, from the range parser. This
                    // replaces any status set while fetching.
                    resp.setStatusCode(range.getStatusCode());
                    HashMap<String, String> headers = range.getResponseHeaders();
                    if (headers.size() > 0) {
                        for (String key : headers.keySet()) {
                            resp.addHeader(key, headers.get(key));
                        }
                    }
                    return resp;
                } catch (Exception e) {
                    if (localSource != null) {
                        try {
                            localSource.close();
                        } catch (Exception e2) {
                        }
                    }
                    resp.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                    CnCLogger.Log.error("Error sending file(fname): " + e);
                    return resp;
                }
            }
            if (isDASH) {
                // DASH manifests need the content resolver; without it the request gets 500.
                if (resolver == null) {
                    resp.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                    return resp;
                }
                File parentAuth = file.getParentFile();
                String assetName = parentAuth.getName();
                String uuid = parentAuth.getParentFile().getName();
                PermissionChecker checker = new PermissionChecker();
                int isActive = checker.checkAssetPermission(uuid);
                if (isActive != 1) {
                    resp.setStatus("HTTP/1.1 403 FORBIDDEN");
                    return resp;
                }
                IIdentifier segmentFile = assetStore.findAssetByUrl(uuid);
                // Only assets with table id 4 are served as DASH; others fall through to 404. HEAD
                // requests skip the map rebuild but still receive the manifest.
                if (segmentFile != null && segmentFile.getTableId() == 4) {
                    if (!isHead) {
                        boolean forceLoad = false;
                        // The map is rebuilt when nothing is playing or the asset's getType()
                        // differs. A repeat request for the same asset keeps the existing entries.
                        if (currentFile == null || currentFile.getType() != segmentFile.getType()) {
                            forceLoad = true;
                            segmentMap.clear();
                        } else {
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                logger.debug("Additional request for current playing asset. Not clearing caches");
                            }
                        }

                        currentFile = (IEngVSegmentedFile) segmentFile;
                        fastplayMode = isFastplay;

                        // The new map is sized for every segment with fastplay!=2 at the default
                        // 0.75 load factor. For example, 1200 segments give ceil(1600) = 1600 as
                        // the initial capacity, so filling it does not resize. The map is
                        // synchronized because the background task also writes to it.
                        int capacity = currentFile.countSegments(this.context, "fastplay!=2", null);
                        int hashsize = (int) Math.ceil(capacity / 0.75);
                        if (forceLoad) {
                            segmentMap = Collections.synchronizedMap(new HashMap<String, AssetRecord>(hashsize));
                        }

                        // large assets load the first 500 segments here and the rest in the background
                        int limit = -1;
                        if (currentFile.getQualityLevel() > 1000) {
                            limit = 500;
                        }

                        ItemIterator items = null;
                        try {
                            items = currentFile.queryFirstSegment(this.context, "isRaw=0 AND fastplay!=2", null);
                            if (limit > 0) {
                                items.removeAt(limit);
                            }
                            while (items.hasNext()) {
                                AssetRecord item = items.next();
                                if (item == null) {
                                    break;
                                }
                                String url;
                                if (item.assetId == null) {
                                    url = resolveSegmentUrl(item, currentFile);
                                } else {
                                    url = item.assetId;
                                }
                                // Keys drop everything up to the first '-' in the file name, so
                                // "/m/a/12-seg.m4s" is stored as "/m/a/seg.m4s". A request that
                                // uses the name without that prefix then matches.
                                String parentUrl = url.substring(0, url.lastIndexOf("/") + 1);
                                String fName = url.substring(url.lastIndexOf("/") + 1);
                                if (fName.contains("-")) {
                                    fName = fName.substring(fName.indexOf("-") + 1);
                                }
                                String key = parentUrl + fName;
                                segmentMap.put(key, item);
                            }
                        } catch (Exception e) {
                            CnCLogger.Log.error("exception getting segments for uuid: " + uuid, e);
                        } finally {
                            if (items != null) {
                                items.close();
                            }
                        }
                        if (limit > 0 && forceLoad) {
                            // Loads the rows after the first 500 on the executor. It stops as soon
                            // as currentFile changes to a different getType(). It writes through
                            // getSegmentMap(), so entries land in whichever map is current at that
                            // moment.
                            executor.execute(new NamedTask("ProcessMap_%d", currentFile.getType()) {
                                @Override
                                public void run() {

                                    IEngVSegmentedFile file = getCurrentFile();
                                    int hash = file.getType();
                                    ItemIterator items = null;
                                    try {
                                        items = file.queryFirstSegment(LocalProxyServer.this.context, "isRaw=0 AND fastplay!=2", null);
                                        items.skip(500);
                                        while (items.hasNext()) {
                                            AssetRecord item = items.next();
                                            if (item != null && getCurrentFile() != null && getCurrentFile().getType() == hash) {
                                                String content;
                                                if (item.assetId == null) {
                                                    content = resolveSegmentPath(LocalProxyServer.this, item, file);
                                                } else {
                                                    content = item.assetId;
                                                }
                                                String parent = content.substring(0, content.lastIndexOf("/") + 1);
                                                String fName = content.substring(content.lastIndexOf("/") + 1);
                                                if (fName.contains("-")) {
                                                    fName = fName.substring(fName.indexOf("-") + 1);
                                                }
                                                String key = parent + fName;
                                                getSegmentMap().put(key, item);
                                            } else {
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        CnCLogger.Log.error("exception getting segments for uuid: " + file.getUniqueKey(), e);
                                    } finally {
                                        if (items != null) {
                                            items.close();
                                        }
                                    }
                                }
                            });
                        }
                    }

                    // A generated_manifest file in the manifest directory is preferred. Otherwise
                    // the MPD is rebuilt from stored rows after an XML declaration.
                    String manifestFileUrl = ((ISegmentedAsset) segmentFile).getManifestUrl() + "generated_manifest";

                    String manifest = readManifestFile(manifestFileUrl);
                    String mpdContent;
                    if (manifest != null) {
                        mpdContent = manifest.replaceAll("..REPLACE_W(I|T)(I|T)H_LOCALHOST_PATH..", host);
                    } else {
                        StringBuilder builder = new StringBuilder().append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("\r\n");
                        mpdContent = buildManifestXml(this.context, builder, (IEngVSegmentedFile) segmentFile, host).toString();
                    }

                    resp.setStatus("HTTP/1.1 200 OK");
                    // getBytes() encodes with the platform default charset.
                    byte[] data = mpdContent.getBytes();
                    okio.Buffer newSink = new okio.Buffer();
                    newSink.write(data);
                    resp.setBody(newSink);
                    resp.addHeader("content-type", "application/dash+xml");
                    return resp;
                }
                resp.setStatus("HTTP/1.1 404 NOT FOUND");
                logger.error("Parent HLS for File " + file.getPath() + " not found");
                return resp;
            }
            // Variant playlists take type (default "2") and sub from the query, which
            // handleRequest decoded from the escaped URI that writeRootManifest wrote.
            String type = parsedUri.getQueryParameter("type");
            if (TextUtils.isEmpty(type)) {
                type = "2";
            }
            String sub = parsedUri.getQueryParameter("sub");
            if (resolver == null) {
                resp.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                return resp;
            }
            File parent = file.getParentFile();
            // For type 2 the playlist sits directly in the uuid directory. Other types sit two
            // levels deeper, for example <uuid>/<asset name>/audio/<asset name>.m3u8, so the uuid
            // is found by climbing two more parents.
            if (!type.equals("2")) {
                parent = parent.getParentFile();
                parent = parent.getParentFile();
            }
            if (parent == null) {
                resp.setStatus("HTTP/1.1 404 NOT FOUND");
                logger.error("Parent for File " + file.getPath() + " not found");
                return resp;
            }
            String uuid = parent.getName();
            pathName.substring(0, pathName.lastIndexOf(".m3u8"));
            PermissionChecker checker = new PermissionChecker();
            int isActive = checker.checkAssetPermission(uuid);
            if (isActive != 1) {
                resp.setStatus("HTTP/1.1 403 FORBIDDEN");
                return resp;
            }
            IIdentifier segmentFile = assetStore.findAssetByUrl(uuid);
            // Only assets with table id 4 are served. The map is cleared only when the unique key
            // changes, so the variant playlists of one asset all add to the same map.
            if (segmentFile != null && segmentFile.getTableId() == 4) {
                ISegmentedAsset mFile = (ISegmentedAsset) segmentFile;
                IIdentifier oldFile = currentFile;
                currentFile = (IEngVSegmentedFile) mFile;
                fastplayMode = isFastplay;

                if (oldFile == null || !currentFile.getUniqueKey().equals(oldFile.getUniqueKey())) {
                    segmentMap.clear();
                }

                StringBuilder builder = new StringBuilder();
                int count = 0;
                SegmentIterator segments = null;
                try {
                    // Rows arrive in playlist order for the requested type and sub. Tag rows are
                    // buffered and key rows build a pending EXT-X-KEY. Each media row writes the
                    // buffered tags and the pending key ahead of its own URL line, so they come
                    // before the segment they apply to.
                    segments = currentFile.querySegments(this.context, type, sub);
                    SegmentRecord mapSegment = null;
                    StringBuilder keySegment = null;
                    StringBuilder tagBuilder = null;
                    while (segments.hasNext()) {
                        ISegment segment = segments.next();
                        if (segment == null) {
                            break;
                        }
                        SegmentRecord eSegment = (SegmentRecord) segment;
                        count++;

                        // Rows for which isValid() or isStored() returns true are left out of the
                        // playlist, though they are still counted.
                        if (eSegment.isValid()) {
                            continue;
                        }

                        if (eSegment.isStored()) {
                            continue;
                        }

                        if (eSegment.isReady()) {
                            // playlist tags are held back until the next media segment is written;
                            // an EXT-X-MAP with a value waits for its initialization segment
                            if (!eSegment.getLocalPath().equals("#EXT-X-MAP") || eSegment.getRawData() == null) {
                                if (tagBuilder == null) {
                                    tagBuilder = new StringBuilder();
                                }
                                tagBuilder.append(eSegment.getLocalPath());
                                if (!TextUtils.isEmpty(eSegment.getRawData()) && !"null".equalsIgnoreCase(eSegment.getRawData())) {
                                    tagBuilder.append(":");
                                    tagBuilder.append(eSegment.getRawData());
                                }
                                tagBuilder.append("\r\n");
                                continue;
                            }
                            // An EXT-X-MAP that carries a value waits here until the row naming
                            // its initialization file is reached.
                            mapSegment = eSegment;
                            continue;
                        }

                        if (mapSegment != null) {
                            // The map value has the form URI="init.mp4"; substring(5, length - 1)
                            // strips URI=" and the closing quote, leaving init.mp4. A relative
                            // name is compared with the file name at the end of the row's
                            // getByteRange(), and an absolute one with the whole value. The
                            // matching row becomes the map's local URI and is not listed as a
                            // segment.
                            String mapUri = mapSegment.getRawData().substring(5, mapSegment.getRawData().length() - 1);
                            int offset = 0;
                            if (!mapUri.contains("http")) {
                                offset = eSegment.getByteRange().lastIndexOf("/") + 1;
                            }
                            String segName = eSegment.getByteRange().substring(offset);
                            if (segName.equals(mapUri)) {
                                if (tagBuilder == null) {
                                    tagBuilder = new StringBuilder();
                                }
                                tagBuilder.append(mapSegment.getLocalPath());
                                tagBuilder.append(" URI=\"");
                                tagBuilder.append(host + segmentUrl(eSegment));
                                tagBuilder.append("\"");
                                tagBuilder.append("\r\n");
                                mapSegment = null;
                                continue;
                            }
                        }

                        // Rows for which isInitSegment() is true produce an EXT-X-KEY line, with
                        // METHOD taken from getEncryptionKey(). For non-segmented assets the URI
                        // stays the getByteRange() value. Otherwise it points at the proxy, and
                        // the key's local path is added to the map so handleRequest can decrypt
                        // and serve it.
                        if (eSegment.isInitSegment()) {
                            keySegment = new StringBuilder();
                            keySegment.append("#EXT-X-KEY:METHOD=");
                            keySegment.append(eSegment.getEncryptionKey());
                            keySegment.append(",URI=\"");
                            if (!currentFile.isSegmented()) {
                                keySegment.append(eSegment.getByteRange());
                            } else {
                                // local key URIs are mapped so the key can be served from disk
                                String segmentUrl = segmentUrl(eSegment);
                                keySegment.append(host + segmentUrl);
                                segmentMap.put(segmentUrl, eSegment.toRecord());
                            }
                            keySegment.append("\"");

                            String extraKeyData = eSegment.getName2();
                            if (extraKeyData != null) {
                                keySegment.append(",");
                                int attrStart = extraKeyData.indexOf("IV=");
                                if (attrStart > -1 && extraKeyData.length() > attrStart + 3) {
                                    String iv = extraKeyData.substring(attrStart + 3);
                                    int attrEnd = iv.indexOf(",");
                                    if (attrEnd > -1) {
                                        iv = iv.substring(0, attrEnd);
                                    }
                                    // the IV is expected as "0x" followed by 32 hex digits; short IVs are zero padded after "0x"
                                    int ivSize = iv.getBytes().length;
                                    if (ivSize != 34) {
                                        CnCLogger.Log.warn("encryption IV size is incorrect: " + ivSize);
                                    }
                                    // For example, IV=0x1234 is 6 bytes, so diff is 28 and 28
                                    // zeros are inserted after "0x", giving 0x, then 28 zeros,
                                    // then 1234: 34 characters in all. An IV longer than 34 is
                                    // only logged.
                                    int diff = 34 - ivSize;
                                    if (diff > 0) {
                                        CnCLogger.Log.warn("encryption IV size = " + ivSize + " less than 34 , diff = " + diff);
                                        CnCLogger.Log.warn("original encryption data = " + extraKeyData + " will padd.");
                                        StringBuilder builder1 = new StringBuilder();
                                        builder1.append(extraKeyData.substring(0, attrStart + 3 + 2));
                                        for (int j = 0; j < diff; j++) {
                                            builder1.append("0");
                                        }
                                        builder1.append(extraKeyData.substring(attrStart + 3 + 2));
                                        extraKeyData = builder1.toString();
                                        CnCLogger.Log.warn("padded encryption data = " + extraKeyData);
                                    }
                                }
                                keySegment.append(extraKeyData);
                            }
                            keySegment.append("\r\n");
                            continue;
                        }

                        if (tagBuilder != null) {
                            builder.append(tagBuilder);
                            tagBuilder = null;
                        }

                        if (keySegment != null) {
                            builder.append(keySegment);
                            keySegment = null;
                        }

                        // Each media row becomes an absolute proxy URL. Its exact local path
                        // becomes the map key that the later segment request looks up.
                        String segmentUrl = segmentUrl(eSegment);
                        builder.append(host + segmentUrl);
                        segmentMap.put(segmentUrl, eSegment.toRecord());
                        builder.append("\r\n");
                    }
                } catch (Exception e) {
                    CnCLogger.Log.error("exception getting segments for uuid: " + currentFile.getUniqueKey(), e);
                } finally {
                    if (segments != null) {
                        segments.close();
                    }
                }

                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    logger.debug("Getting segments for  " + type + " and " + sub
                            + " retrieved " + count + " records");
                }
                // EXT-X-ENDLIST is always written, so a failure while reading rows still yields
                // 200 with the lines built so far.
                builder.append("#EXT-X-ENDLIST");
                builder.append("\r\n");

                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    logger.debug("New Manifest For Playback");
                    StringTokenizer st = new StringTokenizer(builder.toString(), "\r\n");
                    while (st.hasMoreTokens()) {
                        CnCLogger.Log.debug(".m3u8 %s", st.nextToken());
                    }
                }
                resp.setStatus("HTTP/1.1 200 OK");
                resp.setBody(builder.toString());
                resp.addHeader("content-type", "application/x-mpegURL");
                return resp;
            }
            resp.setStatus("HTTP/1.1 404 NOT FOUND");
            logger.error("Parent HLS for File " + file.getPath() + " not found");
            return resp;
        }
        // Smooth-streaming manifests live in a parent directory named "<id>.ism". The part before
        // the last ".ism" is the id that is checked for permission and looked up, so
        // "/r/abc.ism/Manifest" yields abc.
        if (resolver == null) {
            resp.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
            return resp;
        }
        File parent = file.getParentFile();
        if (parent == null) {
            resp.setStatus("HTTP/1.1 404 NOT FOUND");
            logger.error("Parent for File " + file.getPath() + " not found");
            return resp;
        }
        String wholePathName = parent.getName();
        parent.getParentFile().getName();
        String fPath = wholePathName.substring(0, wholePathName.lastIndexOf(".ism"));
        PermissionChecker checker = new PermissionChecker();
        int isActive = checker.checkAssetPermission(fPath);
        if (isActive != 1) {
            resp.setStatus("HTTP/1.1 403 FORBIDDEN");
            return resp;
        }
        IIdentifier segmentFile = assetStore.findAssetByUrl(fPath);
        if (segmentFile == null || segmentFile.getTableId() != 4) {
            resp.setStatus("HTTP/1.1 404 NOT FOUND");
            logger.error("Parent HLS for File " + file.getPath() + " not found");
            return resp;
        }
        // The map is always cleared here. When it is refilled, each record is stored both under
        // its path key and under its bare file name, so a fragment request can also match by
        // pathName.
        currentFile = (IEngVSegmentedFile) segmentFile;
        segmentMap.clear();
        fastplayMode = isFastplay;
        if (!isHead) {
            // HEAD requests skip the refill, but currentFile is still switched.
            ItemIterator items = currentFile.queryFirstSegment(this.context, null, null);
            while (items.hasNext()) {
                AssetRecord item = items.next();
                if (item == null) {
                    break;
                }
                String url = item.assetId == null ? resolveSegmentUrl(item, currentFile) : item.assetId;
                String parentUrl = url.substring(0, url.lastIndexOf("/") + 1);
                String fName = url.substring(url.lastIndexOf("/") + 1);
                if (fName.contains("-")) {
                    fName = fName.substring(fName.indexOf("-") + 1);
                }
                String key = parentUrl + fName;
                segmentMap.put(key, item);
                segmentMap.put(fName, item);
            }
            items.close();
        }
        // The response body is the text returned by getManifestUrl2(); no content type is set.
        String mpdContent = currentFile.getManifestUrl2();
        resp.setStatus("HTTP/1.1 200 OK");
        resp.setBody(mpdContent);
        return resp;
    }

    /**
     * Whether the file lies inside the media root, the folder that AssetFileHelper places every
     * download under.
     */
    public final boolean isInsideMediaRoot(File file) {
        // Both paths are canonicalized, which resolves ".." and symbolic links, and the root gets
        // a trailing separator. With root "/m", "/m/a/x.ts" passes, while "/m2/x.ts" and "/m"
        // itself fail. An empty root or an IOException also gives false.
        String root = configStore.getConfigPath(context, segmentConfig);
        try {
            return !TextUtils.isEmpty(root)
                    && file.getCanonicalPath().startsWith(new File(root).getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public File findSegmentFile(Map<String, AssetRecord> searchMap, List<String> options) {
        // Returns the record's stored path, or builds one from currentFile when it is absent.
        // Returns null when no record is found or the path is empty.
        AssetRecord segment = findSegmentRecord(searchMap, options);
        if (segment != null) {
            String path = segment.assetId;
            if (path == null && currentFile != null) {
                path = resolveSegmentUrl(segment, currentFile);
            }
            if (!TextUtils.isEmpty(path))
                return new File(path);
        }
        return null;
    }

    /**
     * Builds the local path from the record's fields and the asset's manifest directory, and
     * assigns it to record.assetId in the same expression, so later lookups reuse it without
     * rebuilding.
     */
    public final String resolveSegmentUrl(AssetRecord record, IEngVSegmentedFile file) {
        return record.assetId = VirtuosoSegmentedFile.buildSegmentFilePath(record.key, record.extension, file.getManifestUrl(),
                record.path, record.hidden, record.sequence, record.status == 1);
    }

    public final StringBuilder appendRow(StringBuilder builder, Cursor cursor) {
        if (builder == null) {
            builder = new StringBuilder();
        }
        // Each column is written as text; a SQL null prints as "null".
        builder.append("<tr>");
        int columnCount = cursor.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            builder.append("<td>");
            String value = "NSV";
            try {
                value = cursor.getString(i);
                if (value == null) {
                    value = "null";
                }
            } catch (Exception e) {
                // non-string columns keep the "NSV" marker
            }
            builder.append(value);
            builder.append("</td>");
        }
        builder.append("</tr>");
        return builder;
    }

    public final StringBuilder appendHeaderRow(StringBuilder builder, Cursor cursor, boolean header) {
        if (builder == null) {
            builder = new StringBuilder();
        }
        builder.append("<tr>");
        String[] columnNames = cursor.getColumnNames();
        String cellTag;
        // With header true the cells are th, used for the one-row list_fields page. Otherwise the
        // column names become an ordinary td row above the data.
        if (header) {
            cellTag = "th";
        } else {
            cellTag = "td";
        }
        for (int i = 0; i < columnNames.length; i++) {
            builder.append("<");
            builder.append(cellTag);
            builder.append(">");
            builder.append(columnNames[i]);
            builder.append("</");
            builder.append(cellTag);
            builder.append(">");
        }
        builder.append("</tr>");
        return builder;
    }

    /**
     * Writes the rows of a content provider table as HTML, reading 250 rows per query.
     */
    public final StringBuilder appendTable(StringBuilder builder, Uri tableUri, Uri requestUri) {
        if (builder == null) {
            builder = new StringBuilder();
        }
        // With list_fields only one row is queried and only the column names are shown. Otherwise
        // fields gives a projection and uuid a filter, whose column depends on the table: uuid for
        // manifest and content, parentUuid for fragment.
        boolean listFields = requestUri.getQueryParameterNames().contains("list_fields");
        int offset = 0;
        String limit = offset + ", " + 250;
        boolean headerWritten = false;
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        if (listFields) {
            limit = "0, 1";
        } else {
            String fields = requestUri.getQueryParameter("fields");
            String uuid = requestUri.getQueryParameter("uuid");
            if (!TextUtils.isEmpty(fields)) {
                projection = fields.split(",");
            }
            if (!TextUtils.isEmpty(uuid)) {
                selection = "manifest".equals(tableUri.getLastPathSegment()) || "content".equals(tableUri.getLastPathSegment())
                        ? "uuid=?" : "fragment".equals(tableUri.getLastPathSegment()) ? "parentUuid=?" : null;
                selectionArgs = new String[]{uuid};
            }
        }
        builder.append("<table>");
        Cursor cursor = null;
        try {
            // Paging relies on the sort-order string being appended to the provider's SQL: "_id
            // ASC LIMIT 0, 250", then "250, 250", then "500, 250", and so on. When a page comes
            // back empty, the cursor is set to null and the loop ends.
            cursor = resolver.query(tableUri, projection, selection, selectionArgs, "_id ASC LIMIT " + limit);
            while (cursor != null) {
                if (!headerWritten) {
                    // The header row is written once, from the first page's columns.
                    builder = appendHeaderRow(builder, cursor, listFields);
                    headerWritten = true;
                }
                if (cursor.getCount() <= 0 || listFields) {
                    cursor.close();
                    cursor = null;
                    continue;
                }
                if (cursor.moveToFirst()) {
                    do {
                        builder = appendRow(builder, cursor);
                    } while (cursor.moveToNext());
                }
                offset += 250;
                limit = offset + ", 250";
                cursor.close();
                cursor = resolver.query(tableUri, projection, selection, selectionArgs, "_id ASC LIMIT " + limit);
            }
        } catch (Exception e) {
            // the table ends at the first failed query
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return builder.append("</table>");
    }

    public void setPort(int port) {
        this.port = port;
        if (address != null) {
            CommonUtil.setSdkPackage("http://" + address.getHostAddress() + ":" + this.port + "/");
        }
    }

    /**
     * Serves the HLS root playlist, from the generated manifest when present or else built from the stored root lines.
     */
    public final void writeRootManifest(MockResponseBuilder resp, File parent, String uuid, String host, String assetName) {
        // 2147483647 (Integer.MAX_VALUE) is the fallback BANDWIDTH when the asset row has no
        // positive bitrate.
        long bandwidth = 2147483647L;
        String codecs = null;
        Cursor c = null;
        try {
            // Reads bitrate and hlsCodecs for the uuid; a failure is logged and the defaults stay.
            c = assetStore.queryFiltered(new String[]{"bitrate", "hlsCodecs"}, "uuid=?", new String[]{uuid});
            if (c != null) {
                if (c.moveToFirst()) {
                    long bitrate = c.getLong(0);
                    if (bitrate > 0L) {
                        bandwidth = bitrate;
                    }
                    codecs = c.getString(1);
                }
                c.close();
            }
        } catch (Exception e) {
            CnCLogger.Log.error("problem retrieving asset", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        IIdentifier identifier = assetStore.findAssetByUrl(uuid);
        String path = parent.getPath();
        String base;
        if (!path.startsWith("/")) {
            base = host + "/";
        } else {
            base = host;
        }
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        String manifest;
        if (identifier != null && identifier instanceof IEngVSegmentedFile) {
            manifest = readManifestFile(((ISegmentedAsset) identifier).getManifestUrl() + "generated_manifest");
            if (manifest != null) {
                manifest = manifest.replaceAll("..REPLACE_W(I|T)(I|T)H_LOCALHOST_PATH..", base + path + assetName) + "\r\n";
            }
        } else {
            manifest = null;
        }
        if (manifest == null || manifest.length() == 0) {
            StringBuilder builder = new StringBuilder();
            Cursor rootCursor = null;
            try {
                // Fallback: the stored root lines for the uuid, ordered by type, descending.
                rootCursor = context.getContentResolver()
                        .query(ManifestContract.getContentUri(CommonUtil.getClientPackage(context)), new String[]{"line", "lang", "type", "sub_folder"},
                                "uuid=?", new String[]{uuid}, "type DESC");
                if (rootCursor != null && rootCursor.getCount() > 0) {
                    builder.append("#EXTM3U");
                    builder.append("\r\n");
                    while (rootCursor.moveToNext()) {
                        String line = rootCursor.getString(0);
                        // In EXT-X-MEDIA lines the URI_TAG marker becomes a URL-encoded relative
                        // URI, "<sub>/<asset>.m3u8?type=<type>&lang=<lang>&sub=<sub>". Encoding
                        // hides the ? and & inside the URI; handleRequest decodes the whole path
                        // before parsing, which turns them back into a query. An empty sub folder
                        // becomes a single "/".
                        if (line.startsWith("#EXT-X-MEDIA:")) {
                            String lang = rootCursor.getString(1);
                            if (lang == null) {
                                lang = "";
                            }
                            String subFolder = rootCursor.getString(3);
                            if (subFolder == null) {
                                subFolder = "";
                            }
                            String folder = !subFolder.endsWith("/") ? subFolder + "/" : subFolder;
                            line = line.replace("URI_TAG",
                                    URLEncoder.encode(new StringBuilder().append(folder)
                                            .append(assetName).append(".m3u8?type=")
                                            .append(rootCursor.getInt(2)).append("&lang=").append(lang)
                                            .append("&sub=").append(subFolder).toString(), "UTF-8"));
                        }
                        builder.append(line);
                        builder.append("\r\n");
                        // Each EXT-X-STREAM-INF line is followed by the absolute variant URL with
                        // its type, which handleRequest uses to choose the rows.
                        if (line.startsWith("#EXT-X-STREAM-INF:")) {
                            builder.append(base);
                            builder.append(path);
                            builder.append(assetName + ".m3u8?type=" + rootCursor.getInt(2));
                            builder.append("\r\n");
                        }
                    }
                }
            } catch (Exception e) {
                CnCLogger.Log.error("problem retrieving root cursor", e);
            } finally {
                if (rootCursor != null && !rootCursor.isClosed()) {
                    rootCursor.close();
                }
            }
            // When no root rows exist, a one-variant master playlist is built from the bitrate and
            // codecs. Its URL carries no type, so handleRequest uses the default type "2".
            if (builder.length() == 0) {
                builder.append("#EXTM3U");
                builder.append("\r\n");
                builder.append("#EXT-X-STREAM-INF:");
                builder.append("PROGRAM-ID=1");
                builder.append(",");
                builder.append("BANDWIDTH=");
                builder.append(bandwidth);
                if (!TextUtils.isEmpty(codecs)) {
                    builder.append(",");
                    builder.append("CODECS=");
                    builder.append(codecs);
                }
                builder.append("\r\n");
                builder.append(base);
                builder.append(path);
                builder.append(assetName + ".m3u8");
            }
            manifest = builder.append("\r\n").toString();
        }
        resp.setStatus("HTTP/1.1 200 OK");
        CnCLogger logger = CnCLogger.Log;
        if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            logger.debug(manifest);
        }
        resp.setBody(manifest);
        resp.addHeader("content-type", "application/x-mpegURL");
    }

    /**
     * Serves a fastplay manifest, rebuilding the fastplay segment and passthrough maps when the asset changes.
     */
    public final void writeFastplayManifest(MockResponseBuilder resp, File parent, String uuid, String host,
                                            String assetName, String manifestName) {
        // Only segmented assets are handled; for anything else resp is left untouched.
        IIdentifier identifier = assetStore.findAssetByUrl(uuid);
        if (identifier != null && identifier instanceof IEngVSegmentedFile) {
            String path = parent.getPath();
            String base;
            if (!path.startsWith("/")) {
                base = host + "/";
            } else {
                base = host;
            }
            if (!path.endsWith("/")) {
                path = path + "/";
            }
            // URLs of fastplay files point under <asset name>/fp/. When getSegmentCount() is 8,
            // the fp folder sits directly in the uuid directory.
            String localPath = base + path + assetName + "/fp/";
            String relativePath = path + assetName + "/fp/";
            if (((IEngVSegmentedFile) identifier).getSegmentCount() == 8) {
                localPath = base + path + "fp/";
                relativePath = path + "fp/";
            }
            try {
                // The state is rebuilt only when a different asset is requested, compared by
                // unique key against the uuid. Repeat requests reuse the maps and counters.
                if (currentFile == null || !currentFile.getUniqueKey().equals(uuid)) {
                    currentFile = (IEngVSegmentedFile) identifier;
                    segmentMap.clear();
                    replacementPaths.clear();
                    passthroughUrls.clear();
                    totalFastplaySegments = 0;
                    filledFastplaySegments = 0;
                    drmEncrypted = false;
                    // drmDownloaded starts true and can only turn false in the loop below.
                    drmDownloaded = true;
                    int baseLength = currentFile.getManifestUrl().length();
                    SegmentIterator segments = null;
                    try {
                        // Rows whose fastplay value is not 0; each key starts as the row's local
                        // path.
                        segments = currentFile.queryPendingSegments(context, "fastplay!=0", null);
                        while (segments.hasNext()) {
                            ISegment segment = segments.next();
                            if (segment == null) {
                                break;
                            }
                            SegmentRecord fastplaySegment = (SegmentRecord) segment;
                            String key = segmentUrl(fastplaySegment);
                            String remoteUrl = fastplaySegment.getByteRange();
                            // When getSegmentCount() is 8, the key is rewritten relative to the fp
                            // folder. The manifest directory and an optional getMimeType() sub
                            // folder are cut off, the rest of the folder is kept, and everything
                            // up to the first '-' is dropped from the file name. With manifest URL
                            // "/root/u/", sub folder "v1" and path "/root/u/v1/a/3-seg.m4s", start
                            // is 8 + 3 = 11, the folder is "a/" and the key is relativePath +
                            // "a/seg.m4s".
                            if (currentFile.getSegmentCount() == 8) {
                                String subFolder = fastplaySegment.getMimeType();
                                int start;
                                if (subFolder != null) {
                                    start = baseLength + (subFolder.length() + 1);
                                } else {
                                    start = baseLength;
                                }
                                int end = key.lastIndexOf("/") + 1;
                                String folder = key.substring(start, end);
                                String fileName = key.substring(key.lastIndexOf("/") + 1);
                                String folderPath = relativePath + folder;
                                if (fileName.contains("-")) {
                                    fileName = fileName.substring(fileName.indexOf("-") + 1);
                                }
                                key = folderPath + fileName;
                            }
                            // Rows where isReady() is false are fastplay media. Each counts toward
                            // the total and counts as filled when isEncrypted() is false. Each is
                            // mapped for local lookup and for passthrough. Rows with getIndex() 10
                            // also register a remote-to-local text replacement.
                            if (!fastplaySegment.isReady()) {
                                totalFastplaySegments++;
                                if (!fastplaySegment.isEncrypted()) {
                                    filledFastplaySegments++;
                                }
                                segmentMap.put(key, fastplaySegment.toRecord());
                                if (fastplaySegment.getIndex() == 10) {
                                    replacementPaths.put(remoteUrl, base + key);
                                }
                                passthroughUrls.put(key, fastplaySegment.getByteRange());
                            } else {
                                passthroughUrls.put(key, fastplaySegment.getByteRange());
                                if (fastplaySegment.getState() == 7) {
                                    drmEncrypted = true;
                                    if (drmDownloaded && fastplaySegment.isEncrypted()) {
                                        drmDownloaded = false;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        CnCLogger.Log.error("exception getting segements for uuid: " + uuid);
                    } finally {
                        if (segments != null) {
                            segments.close();
                        }
                    }
                    // For getSegmentCount() 8, the regular (fastplay=0) segments are also mapped
                    // to their source URLs. The key is relativePath, then the sub folder after the
                    // TEMPLATED_CNC_SUBFOLDER separator plus a slash, then the file name from
                    // assetUrl. So subtype "xTEMPLATED_CNC_SUBFOLDERvideo" and a URL ending in
                    // /seg9.m4s give relativePath + "video/seg9.m4s", and requests for such
                    // segments under fp are relayed.
                    if (currentFile.getSegmentCount() == 8) {
                        String[] projection = new String[]{"assetUrl", "fileSubtype"};
                        String authority = CommonUtil.getClientPackage(context);
                        Cursor c = null;
                        try {
                            c = resolver.query(Uri.parse(FragmentColumns.fragmentUri(authority) + "/parent/" + currentFile.getUniqueKey()), projection,
                                    "isRaw=0 AND fastplay=0", null, null);
                            if (c != null && c.getCount() > 0) {
                                int urlCol = c.getColumnIndex("assetUrl");
                                int subtypeCol = c.getColumnIndex("fileSubtype");
                                while (c.moveToNext()) {
                                    String url = c.getString(urlCol);
                                    if (url != null) {
                                        StringBuffer buffer = new StringBuffer(relativePath);
                                        String subtype = c.getString(subtypeCol);
                                        if (!TextUtils.isEmpty(subtype)) {
                                            String[] parts = subtype.split("TEMPLATED_CNC_SUBFOLDER");
                                            if (parts.length > 1) {
                                                buffer.append(parts[1]);
                                                buffer.append("/");
                                            }
                                        }
                                        String urlPath = new URL(url).getPath();
                                        int index = urlPath.lastIndexOf("/") + 1;
                                        String fileName;
                                        if (index >= 0) {
                                            fileName = urlPath.substring(index);
                                        } else {
                                            fileName = "";
                                        }
                                        passthroughUrls.put(buffer.append(fileName).toString(), url);
                                    }
                                }
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                }
                // Runs on every fastplay manifest request; the event itself goes out only once per
                // asset key.
                reportFastplayInitiated();
                String manifest = readManifestFile(((ISegmentedAsset) identifier).getManifestUrl() + manifestName);
                if (manifest != null) {
                    // The placeholder followed by a slash is replaced first, so the slash that
                    // localPath already ends with is not doubled:
                    // "{{REPLACE_WITH_LOCALHOST_PATH}}/seg.ts" becomes localPath + "seg.ts".
                    String content = manifest.replace("{{REPLACE_WITH_LOCALHOST_PATH}}/", localPath)
                            .replace("{{REPLACE_WITH_LOCALHOST_PATH}}", localPath);
                    for (Map.Entry<String, String> entry : replacementPaths.entrySet()) {
                        content = content.replace(entry.getKey(), entry.getValue());
                    }
                    resp.setStatus("HTTP/1.1 200 OK");
                    resp.setBody(content + "\r\n");
                    resp.addHeader("content-type", "application/x-mpegURL");
                    return;
                }
                // A missing stored manifest gives 500. An exception is only logged and may leave
                // the status unset.
                resp.setStatus("HTTP/1.1 500 SERVER ERROR");
            } catch (Exception e) {
                CnCLogger.Log.warn("" + e.getMessage());
            }
        }
    }

    public void setAddress(InetAddress address) {
        this.address = address;
        if (port > 0) {
            CommonUtil.setSdkPackage("http://" + this.address.getHostAddress() + ":" + port + "/");
        }
    }

    /**
     * Requests a missing part of a non-segmented asset from its source, stores it and streams it to the player.
     */
    public final boolean fetchMissingAsset(MockResponseBuilder resp, File file, String pathName, String uri,
                                           IAsset asset, String prefix, RangeHeader.ByteRange range,
                                           Executor executor) throws Exception {
        // Only IEngVAsset instances can be stored to; other assets return false without touching
        // resp.
        if (!(asset instanceof IEngVAsset)) {
            CnCLogger.Log.warn("fetchMissingAsset method called for an object which is not IEngVAsset");
            return false;
        }
        boolean result = false;
        boolean fallback = false;
        FileOutputStream fos = null;
        okio.BufferedSink sync = null;
        HttpURLConnection connection = null;
        FileLock lock = null;
        try {
            // A range that starts more than one byte past the local end cannot be appended, so it
            // is only relayed.
            if (range != null && range.start - 1 > file.length()) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug("Playback range does not overlap existing file");
                }
                fallback = true;
            } else {
                // An empty file is opened fresh and a partial one for append, then an exclusive
                // lock is taken. lock() throws OverlappingFileLockException when this process
                // already holds a lock on the file; that case also falls back to relaying.
                if (file.length() <= 0) {
                    fos = new FileOutputStream(file);
                } else {
                    fos = new FileOutputStream(file, true);
                }
                lock = fos.getChannel().lock();
                connection = CommonUtil.ConnectionFactory.open(new URL(asset.getLocalPath()));
                if (range != null) {
                    // The Range header is "bytes=start-", or "bytes=start-end" when end is
                    // positive; start 1000 with end 0 gives "bytes=1000-".
                    StringBuffer sb = new StringBuffer("bytes=");
                    sb.append(range.start);
                    sb.append("-");
                    if (range.end > 0) {
                        sb.append(range.end);
                    }
                    connection.setRequestProperty("Range", sb.toString());
                }
                okio.Sink sink = okio.Okio.sink(fos);
                sync = okio.Okio.buffer(sink);
                // The source status is copied to the player's response, whatever it is.
                int status = connection.getResponseCode();
                resp.setStatusCode(status);
                if (status >= 200 && status < 300) {
                    long len;
                    if (Build.VERSION.SDK_INT >= 24) {
                        len = connection.getContentLengthLong();
                    } else {
                        len = connection.getContentLength();
                    }
                    // PipeSource splits the body. One side streams to the player through resp,
                    // which also takes over the connection. The piped side feeds
                    // PassthroughWriteTask, which covers offsets from startOffset up to
                    // startOffset + len. The lock is not released here; it goes with the file
                    // channel when the task closes its sink.
                    if (len > 0) {
                        PipeSource source = new PipeSource(okio.Okio.source(connection.getInputStream()));
                        resp.setSourceResponse(okio.Okio.buffer(source.bufferedSource()), len, connection);
                        okio.BufferedSource mSource = okio.Okio.buffer(source.pipedSource());
                        long startOffset = range != null ? range.start : 0L;
                        executor.execute(new PassthroughWriteTask(context, this.clock, (IEngVAsset) asset, sync, sink,
                                mSource, prefix, startOffset, startOffset + len, file.length()));
                        resp.addHeader("content-type", connection.getContentType() != null ? connection.getContentType()
                                : (URLConnection.guessContentTypeFromName(asset.getLocalPath()) != null
                                ? URLConnection.guessContentTypeFromName(asset.getLocalPath()) : "application/octet-stream"));
                        result = true;
                    } else {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.info("Length reported as zero on remote request, cannot passthrough and store: " + uri);
                        }
                    }
                } else {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.info("Response code results in not returning body content: "
                                + status + " for: " + uri);
                    }
                }
                if (!result) {
                    fallback = true;
                }
            }
        } catch (MalformedURLException e) {
            // A malformed source URL returns false with no relay, since the relay would use the
            // same URL.
            CnCLogger.Log
                    .warn("Original URL in segment is malformed while attempting playback on missing download: "
                            + asset.getLocalPath());
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception f) {
                    f.printStackTrace();
                    CnCLogger.Log.warn("problem closing fos");
                }
            }
            result = false;
            fallback = false;
        } catch (IOException ioe) {
            // An I/O failure while setting up the fetch falls back to relaying from the source.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.info(
                        "Failure to passthrough and store missing segment during playback: "
                                + ioe.getMessage());
            }
            fallback = true;
        } catch (OverlappingFileLockException | NonWritableChannelException e) {
            fallback = true;
        }
        // The fallback releases the lock and closes the file and connection before relaying, so
        // the relay does not keep the file open.
        if (fallback) {
            if (lock != null) {
                try {
                    lock.release();
                } catch (Exception e) {
                    CnCLogger.Log.warn(("problem releasing lock"), e);
                }
            }
            if (sync != null) {
                try {
                    sync.close();
                } catch (Exception e) {
                    CnCLogger.Log.warn(("problem buffered File sync lock"), e);
                }
            } else if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    CnCLogger.Log.warn("problem closing fos");
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (fallback) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.info(("Falling back to pass through request for: " + uri));
            }
            result = passThroughRequest(resp, asset.getLocalPath(), range);
        }
        return result;
    }

    /**
     * Requests a missing segment or key from its source, stores it and streams it to the player.
     */
    public boolean fetchMissingSegment(MockResponseBuilder resp, File file, String pathName, String uri, String prefix, RangeHeader.ByteRange range, Executor executor) {

        // Records are searched by request path, file name and absolute path.
        List<String> segmentUrls = Arrays.asList(uri, pathName, file.getAbsolutePath());

        AssetRecord record = findSegmentRecord(segmentMap, segmentUrls);

        boolean result = false;

        if (record == null) {
            record = segmentMap.get(pathName);
        }
        if (record == null) {
            record = segmentMap.get(file.getAbsolutePath());
        }
        if (record == null) {
            return false;
        }
        // For a fully downloaded asset, a media record without index 10 is answered with the
        // status code from getSegmentErrorHttpCode() and no body. Returning true keeps callers
        // from replacing that status with 404.
        if (currentFile.getDownloadState() == 10 && !pathName.endsWith(".key") && record.index != 10) {
            int maxRetries = this.segmentConfig.getSegmentErrorHttpCode();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Complete with errored segment returning " + maxRetries);
            }
            resp.setStatusCode(maxRetries);
            return true;
        }

        FileOutputStream fos = null;
        boolean fallback = false;
        boolean closed = false;
        FileLock lock = null;
        okio.BufferedSink sync = null;
        HttpURLConnection connection = null;
        try {
            if (range != null && range.start - 1 > file.length()) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug("Playback range does not overlap existing file");
                }
                fallback = true;
            } else {
                // Media files are appended to. Keys are always rewritten from scratch, because the
                // stored form is the whole key encrypted.
                if (file.length() > 0 && !pathName.endsWith(".key")) {
                    fos = new FileOutputStream(file, true);
                } else {
                    fos = new FileOutputStream(file);
                }

                lock = fos.getChannel().lock();
                // record.key holds the source URL.
                URL url = new URL(record.key);
                connection = CommonUtil.ConnectionFactory.open(url);
                if (range != null) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("bytes=");
                    sb.append(range.start);
                    sb.append("-");
                    if (range.end > 0) {
                        sb.append(range.end);
                    }
                    connection.setRequestProperty("Range", sb.toString());
                }
                okio.Sink sink = okio.Okio.sink(fos);
                sync = okio.Okio.buffer(sink);
                int status;
                status = connection.getResponseCode();
                resp.setStatusCode(status);
                if (status < 200 || status >= 300) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.info("Response code results in not returning body content: "
                                + status + " for: " + uri);
                    }
                    fallback = true;
                } else {
                    long len;
                    if (Build.VERSION.SDK_INT >= 24) {
                        len = connection.getContentLengthLong();
                    } else {
                        len = connection.getContentLength();
                    }
                    if (len > 0) {
                        // The segment row is looked up by record.extension; without it nothing is
                        // stored and false is returned.
                        SegmentRecord segment = (SegmentRecord) currentFile.getSegment(context, record.extension);
                        if (segment == null) {
                            lock.release();
                            sync.close();
                            connection.disconnect();
                            return false;
                        }
                        // For media the body is split between the player and SegmentWriteTask as
                        // in fetchMissingAsset, with startOffset + len as the end. For example,
                        // 1000 local bytes and a request from 500 of length 4500 cover 500 to
                        // 5000: bytes 500 to 1000 are discarded and the rest is appended.
                        if (!pathName.endsWith(".key")) {
                            long startOffset = 0;
                            PipeSource source = new PipeSource(okio.Okio.source(connection.getInputStream()));
                            resp.setSourceResponse(okio.Okio.buffer(source.bufferedSource()), len, connection);
                            okio.BufferedSource mSource = okio.Okio.buffer(source.pipedSource());
                            if (range != null) {
                                startOffset = range.start;
                            }
                            executor.execute(new SegmentWriteTask(segment, sync, sink, mSource, startOffset + len, file.length(), startOffset));
                        } else {
                            // keys are read completely, stored encrypted and returned in clear
                            okio.Buffer buffer = new okio.Buffer();
                            // readAll moves the whole body into buffer, and buffer.read(raw)
                            // drains it. At the end raw is written back into the same buffer to
                            // serve the clear key.
                            okio.BufferedSource source = okio.Okio.buffer(okio.Okio.source(connection.getInputStream()));
                            byte[] raw = new byte[(int) source.readAll(buffer)];
                            buffer.read(raw);
                            source.close();
                            connection.disconnect();

                            int written = 0;
                            try {
                                // The key is stored encrypted. On success, the segment's
                                // start-time and duration fields are set to the written byte count
                                // and saved, and a broadcast reports the size and completion.
                                byte[] data = CryptoUtil.encrypt(CryptoUtil.createKeyParams(configStore), raw);
                                written = data.length;
                                sync.write(data);
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.debug("Stored encrypted key to disk file: " + pathName);
                                }
                                sync.flush();
                                closed = true;
                            } catch (Exception e) {
                                CnCLogger.Log.error("Error encrypting HLS encryption key in HTTP Server: " + e.toString(), e);
                                closed = false;
                            }
                            sync.close();
                            if (closed) {
                                double size = written;
                                segment.setStartTime(size);
                                segment.setDuration(size);
                                segment.update(CommonUtil.getAppContext(), false);
                            }

                            Bundle passback = new Bundle();
                            passback.putLong("virtuoso_file_segment_size", written);
                            passback.putParcelable("virtuoso_file_group", currentFile);
                            passback.putInt("virtuoso_file_segment", segment.getSequence());
                            passback.putBoolean("virtuoso_file_complete", closed);
                            CommonUtil.BroadcastUtil.sendBroadcastWithExtras(currentFile.getIdentifier() + ".virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE", passback, VirtuosoService.ServiceMessageReceiver.class);

                            buffer.write(raw);
                            resp.setBody(buffer);
                        }
                        // The content type comes from the source, else from a guess based on the
                        // URL's file name, else application/octet-stream.
                        resp.addHeader("content-type", connection.getContentType() != null ? connection.getContentType()
                                : (URLConnection.guessContentTypeFromName(record.key) != null
                                ? URLConnection.guessContentTypeFromName(record.key) : "application/octet-stream"));
                        result = true;
                    } else {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.info(("Length reported as zero on remote request, cannot passthrough and store: ") + uri);
                        }
                        fallback = true;
                    }
                }
            }
        } catch (MalformedURLException e) {
            // A malformed source URL returns false with no relay.
            CnCLogger.Log
                    .warn("Original URL in segment is malformed while attempting playback on missing download: "
                            + record.key);
            fallback = false;
            result = false;
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception f) {
                    f.printStackTrace();
                    CnCLogger.Log.warn("problem closing fos");
                }
            }
        } catch (IOException ioe) {
            fallback = true;
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.info(
                        "Failure to passthrough and store missing segment during playback: "
                                + ioe.getMessage());
            }
        } catch (Exception e) {
            // Any other exception also falls back to relaying from the source.
            fallback = true;
        }
        if (fallback) {
            if (lock != null) {
                try {
                    lock.release();
                } catch (Exception e) {
                    CnCLogger.Log.warn(("problem releasing lock"), e);
                }
            }
            if (sync != null) {
                try {
                    sync.close();
                } catch (Exception e) {
                    CnCLogger.Log.warn(("problem buffered File sync lock"), e);
                }
            } else if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    CnCLogger.Log.warn("problem closing fos");
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    CnCLogger.Log.warn(("problem buffered url connection disconnect"), e);
                }
            }
        }
        if (fallback) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.info(("Falling back to pass through request for: " + uri));
            }
            // The relay uses the same source URL and range.
            result = passThroughRequest(resp, record.key, range);
        }
        return result;
    }

    public final boolean passThroughRequest(MockResponseBuilder resp, String source, RangeHeader.ByteRange range) {
        HttpURLConnection connection = null;
        boolean disconnect = true;
        boolean delivered = false;
        try {
            URL url = new URL(source);
            connection = CommonUtil.ConnectionFactory.open(url);

            // No Range header is sent for a null or zero-length range, so the full resource is
            // requested.
            if (range != null && range.length() > 0) {
                StringBuffer sb = new StringBuffer();
                sb.append("bytes=");
                sb.append(range.start);
                sb.append("-");
                if (range.end > 0) {
                    sb.append(range.end);
                }
                connection.setRequestProperty("Range", sb.toString());
            }

            // The source status is forwarded even when no body follows; callers then usually add a
            // 301 redirect to the source.
            int i = connection.getResponseCode();
            resp.setStatusCode(i);
            if (i < 200 || i >= 300) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.info
                            ("Response code results in not returning body content: "
                                    + i + " for: " + source);
                }
            } else {
                long len;
                if (Build.VERSION.SDK_INT >= 24) {
                    len = connection.getContentLengthLong();
                } else {
                    len = connection.getContentLength();
                }

                // Content-Range is copied, so the player sees the same partial-content range the
                // source reported.
                String header = connection.getHeaderField("Content-Range");
                if (!TextUtils.isEmpty(header)) {
                    resp.setHeader("Content-Range", header);
                }
                // With a positive length, resp takes over the stream and the connection, so it is
                // not disconnected here. An unknown or zero length closes the response connection
                // and reports false.
                if (len > 0) {
                    resp.setSourceResponse(
                            okio.Okio.buffer(okio.Okio.source(connection.getInputStream())), len, connection);
                    delivered = true;
                    disconnect = false;
                } else {
                    resp.closeConnection();
                }
            }
        } catch (MalformedURLException e) {
            CnCLogger.Log
                    .warn("Original URL in segment is malformed while attempting playback on missing download: "
                            + source);
            disconnect = false;
        } catch (IOException ioe) {
            CnCLogger.Log.warn("IOException handled in pass through from original source: " + ioe.getMessage());
        }
        // The connection is dropped only when no body was handed over to resp.
        if (disconnect && connection != null) {
            connection.disconnect();
        }
        return delivered;
    }

    public final boolean isPlaybackRecent(String assetName) {
        // True when fastplay_initiated was recorded for the key less than 5000 ms of clock time
        // ago.
        return fastplayInitiated.containsKey(assetName) && clock.getElapsed() - fastplayInitiated.get(assetName).getTime() < 5000L;
    }

    /**
     * Finds the segment record matching the request, looking it up in the database when it is not mapped yet.
     *
     * @param searchMap    The specified search map
     * @param segmentUrls  The list of possible matches
     */
    public AssetRecord findSegmentRecord(Map<String, AssetRecord> searchMap, List<String> segmentUrls) {
        AssetRecord segment = null;
        // The first candidate present in searchMap wins, in list order.
        for (String url : segmentUrls) {
            if (searchMap.containsKey(url)) {
                segment = searchMap.get(url);
                break;
            }
        }
        // The database fallback runs only when a segmented asset is playing and its
        // getSegmentCount() is 8. The second candidate, the bare file name, drives the query.
        if (segment == null && currentFile != null && currentFile.getSegmentCount() == 8) {
            if (!TextUtils.isEmpty(segmentUrls.get(1))) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug("Performing lookup on missing segment");
                }
                ItemIterator items = null;
                try {
                    // Matches rows whose assetUrl ends with "/" plus the file name.
                    items = currentFile.queryFirstSegment(this.context, "assetUrl LIKE ?", new String[]{"%/" + segmentUrls.get(1)});

                    boolean idIncludedInFileName = false;
                    if (items != null && items.size() <= 0) {
                        // retry without a leading "<number>-" in the file name
                        Pattern pattern = Pattern.compile("(\\d+)(-)(.+)");
                        Matcher matcher = pattern.matcher(segmentUrls.get(1));
                        if (matcher.matches()) {
                            // For "12-seg.m4s", group 3 is "seg.m4s", so the query becomes
                            // %/seg.m4s. The results are then also stored under the path with the
                            // prefixed name.
                            String idMatch = matcher.group(3);
                            items.close();
                            items = currentFile.queryFirstSegment(this.context, "assetUrl LIKE ?", new String[]{"%/" + idMatch});
                            idIncludedInFileName = true;
                        }
                    }

                    while (items.hasNext()) {
                        AssetRecord item = items.next();
                        if (item == null) {
                            break;
                        }
                        String url;
                        if (item.assetId == null) {
                            url = resolveSegmentUrl(item, currentFile);
                        } else {
                            url = item.assetId;
                        }

                        // Entries go into the static segmentMap under the stripped key. Callers
                        // pass segmentMap as searchMap, so the second search below sees them.
                        String parentUrl = url.substring(0, url.lastIndexOf("/") + 1);
                        String fName = url.substring(url.lastIndexOf("/") + 1);
                        if (idIncludedInFileName) {
                            segmentMap.put(parentUrl + fName, item);
                        }
                        if (fName.contains("-")) {
                            fName = fName.substring(fName.indexOf("-") + 1);
                        }
                        String key = parentUrl + fName;
                        segmentMap.put(key, item);
                    }
                } catch (Exception e) {
                    CnCLogger.Log.warn("Failed to complete lookup on missing segment: " + e.getMessage());
                } finally {
                    if (items != null) {
                        items.close();
                    }
                }
                // Searches the candidates again now that the database rows have been added.
                for (String url : segmentUrls) {
                    if (searchMap.containsKey(url)) {
                        segment = searchMap.get(url);
                        break;
                    }
                }
            }
        }
        return segment;
    }

    /**
     * Background writer for standalone assets: copies the piped side of the source body into the
     * file, then updates the asset's sizes and state.
     */
    public static class PassthroughWriteTask extends NamedTask {

        public final Context context;
        public final PlaybackTimer clock;
        public final IEngVAsset asset;
        public final okio.Sink sink;
        public final okio.BufferedSource source;
        /**
         * contentLength is an absolute end offset, startOffset plus the response length, not a
         * byte count.
         */
        public final long contentLength;
        /**
         * The file length when the fetch began; stream bytes below this offset are discarded
         * because the file already holds them.
         */
        public final long existingLength;
        public final okio.BufferedSink fileSink;
        public final long startOffset;

        public PassthroughWriteTask(Context context, PlaybackTimer clock,
                                    IEngVAsset asset, okio.BufferedSink fileSink,
                                    okio.Sink sink, okio.BufferedSource source,
                                    String manifestFileName, long startOffset, long contentLength, long existingLength) {
            super("FileStore_%d", asset.getType());
            this.context = context;
            this.asset = asset;
            this.fileSink = fileSink;
            this.sink = sink;
            this.source = source;
            this.startOffset = startOffset;
            this.contentLength = contentLength;
            this.existingLength = existingLength;
            this.clock = clock;
        }

        @Override
        public void run() {
            // Counts in absolute offsets from startOffset. For example, with start 500, existing
            // length 1000 and end 5000, the first 500 bytes are read and dropped, then 4000 are
            // written.
            long totalBytesRead = startOffset;
            try {
                okio.Buffer sourceBuffer = new okio.Buffer();
                for (long bytesRead; !source.exhausted() && totalBytesRead < contentLength; ) {
                    long maxBytesToRead = contentLength - totalBytesRead;
                    boolean skipWrite = false;
                    // bytes already present in the existing file are read from the network but not written
                    if (existingLength > 0 && totalBytesRead < existingLength) {
                        skipWrite = true;
                        long bytesLeftToSkip = existingLength - totalBytesRead;
                        if (bytesLeftToSkip < maxBytesToRead) {
                            maxBytesToRead = bytesLeftToSkip;
                        }
                    }
                    // read at most 8192 bytes per step
                    bytesRead = source.read(sourceBuffer, Math.min(maxBytesToRead, 8192L));
                    if (skipWrite) {
                        sourceBuffer.clear();
                    } else {
                        // Writes go to the unbuffered file sink and are flushed after every step,
                        // so data reaches the file while the player is still reading.
                        sink.write(sourceBuffer, bytesRead);
                    }
                    totalBytesRead += bytesRead;
                    CnCLogger.Log.info("Written file bytes so far/of/remaining: " + totalBytesRead + " / " + contentLength + " / " + maxBytesToRead + " on " + sink.toString());
                    sink.flush();
                }
                sink.close();
                // The sizes are stored in either case. Status 10, unpausing and the expiry time
                // are applied only when the offset reached the end exactly.
                asset.setExpectedSize(contentLength);
                asset.setCurrentSize(totalBytesRead);
                if (totalBytesRead == contentLength) {
                    asset.setStatus2(10);
                    asset.setPaused(false);
                    asset.setExpiryTime(clock.snapshot().getDuration());
                }
                Bundle passback = new Bundle();
                passback.putLong("virtuoso_file_segment_size", totalBytesRead);
                passback.putParcelable("virtuoso_file_group", asset);

                // The broadcast carries the reached offset and the asset to the service receiver.
                CommonUtil.BroadcastUtil.sendBroadcastWithExtras(CommonUtil.getClientPackage(context)
                        + ".virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE", passback, VirtuosoService.ServiceMessageReceiver.class);
            } catch (IOException ioe) {
                // On a read or write failure only the buffered file sink is closed, which also
                // closes the file and releases its lock; the asset's sizes and status are not
                // updated.
                if (fileSink != null) {
                    try {
                        fileSink.close();
                    } catch (Exception e1) {
                        CnCLogger.Log.warn("problem buffered File sync lock", e1);
                    }
                }
            }
        }

    }

    /**
     * Runs the same copy loop as PassthroughWriteTask, for a segment of the playing asset, then
     * stores offsets on the segment and broadcasts.
     */
    public static class SegmentWriteTask extends NamedTask {

        public final SegmentRecord segment;
        public final okio.Sink sink;
        public final okio.BufferedSource source;
        public final long contentLength;
        public final long existingLength;
        public final okio.BufferedSink fileSink;
        public final long startOffset;

        public SegmentWriteTask(SegmentRecord segment,
                                okio.BufferedSink fileSink,
                                okio.Sink sink, okio.BufferedSource source,
                                long contentLength, long existingLength,
                                long startOffset) {
            super("FileStore_%d", segment.getSequence());
            this.segment = segment;
            this.fileSink = fileSink;
            this.source = source;
            this.sink = sink;
            this.contentLength = contentLength;
            this.existingLength = existingLength;
            this.startOffset = startOffset;
        }

        @Override
        public void run() {
            long totalBytesRead = startOffset;
            try {
                okio.Buffer sourceBuffer = new okio.Buffer();
                for (long bytesRead; !source.exhausted() && totalBytesRead < contentLength; ) {
                    long maxBytesToRead = contentLength - totalBytesRead;
                    boolean skipWrite = false;
                    // bytes already present in the existing file are read from the network but not written
                    if (existingLength > 0 && totalBytesRead < existingLength) {
                        skipWrite = true;
                        long bytesLeftToSkip = existingLength - totalBytesRead;
                        if (bytesLeftToSkip < maxBytesToRead) {
                            maxBytesToRead = bytesLeftToSkip;
                        }
                    }
                    // read at most 8192 bytes per step
                    bytesRead = source.read(sourceBuffer, Math.min(maxBytesToRead, 8192L));
                    if (skipWrite) {
                        sourceBuffer.clear();
                    } else {
                        sink.write(sourceBuffer, bytesRead);
                    }
                    totalBytesRead += bytesRead;
                    sink.flush();
                }
                sink.close();
                // setStartTime receives the end offset and setDuration the reached offset; the
                // segment is complete when the two are equal.
                this.segment.setStartTime(contentLength);
                this.segment.setDuration(totalBytesRead);
                this.segment.update(CommonUtil.getAppContext(), false);
                Bundle passback = new Bundle();
                passback.putLong("virtuoso_file_segment_size", totalBytesRead);
                // The broadcast reads currentFile when the copy finishes, not when the task was
                // created.
                passback.putParcelable("virtuoso_file_group", getCurrentFile());
                passback.putInt("virtuoso_file_segment", segment.getSequence());
                passback.putBoolean("virtuoso_file_complete", (totalBytesRead == contentLength));
                passback.putParcelable("virtuoso_file_group", getCurrentFile());

                CommonUtil.BroadcastUtil.sendBroadcastWithExtras(getCurrentFile().getIdentifier() + ".virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE", passback, VirtuosoService.ServiceMessageReceiver.class);
            } catch (IOException ioe) {
                if (fileSink != null) {
                    try {
                        fileSink.close();
                    } catch (Exception e1) {
                        CnCLogger.Log.warn("problem buffered File sync lock", e1);
                    }
                }
            } catch (Exception e2) {
                // Any other failure is handled the same way as an I/O error.
                if (fileSink != null) {
                    try {
                        fileSink.close();
                    } catch (Exception e1) {
                        CnCLogger.Log.warn("problem buffered File sync lock", e1);
                    }
                }
            }
        }

    }

    /**
     * Password-based AES for stored HLS keys: each call reads both setting values, derives a key,
     * and encrypts or decrypts the key bytes.
     */
    public static class CryptoUtil {
        private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

        public static class KeyParams
        {

            /**
             * seed is the password and salt the decoded salt bytes; createKeyParams fills both
             * from config settings.
             */
            public String seed;
            public byte[] salt;

            public KeyParams()
            {

            }

        }

        public static SecretKeyFactory createKeyFactory()
            throws Exception
        {
            // Tries three SecretKeyFactory algorithm names in order and returns the first one
            // available; if none exists, the last NoSuchAlgorithmException is thrown.
            SecretKeyFactory keyFactory = null;
            try
            {
                keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.debug(("PBKDF2WithHmacSHA1"));
                }

            }
            catch(NoSuchAlgorithmException nsape2)
            {
                try
                {
                    keyFactory = SecretKeyFactory.getInstance("PBEWITHHMACSHA1");
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.debug(("PBEWITHHMACSHA1"));
                    }
                }
                catch(NoSuchAlgorithmException nsape)
                {
                    try
                    {
                        keyFactory = SecretKeyFactory.getInstance("PBEWITHHMACSHA");
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            CnCLogger.Log.debug(("PBEWITHHMACSHA"));
                        }

                    }
                    catch(NoSuchAlgorithmException nsape3)
                    {

                        CnCLogger.Log.error(("Exhausted algorithm attempts"));
                        throw nsape3;
                    }
                }

            }
            return keyFactory;
        }


        public static byte[] getSalt(ConfigRegistry config)
        {
            // The salt setting is Base64 text decoded with NO_PADDING; an empty or missing value
            // throws a RuntimeException.
            String prefix = config.getSetting("simpleWidgetTextLength");
            byte[] salt = null;
            if(TextUtils.isEmpty(prefix))
            {
                throw new RuntimeException("Invalid Salt");
            } else
            {
                salt = Base64.decode(prefix, Base64.NO_PADDING);
                return salt;
            }
        }

        public static String getSeed(ConfigRegistry config)
        {

            // The seed setting is used as the password text unchanged; an empty or missing value
            // throws a RuntimeException.
            String prefix = config.getSetting("simpleWidgetLineLength");
            String seed = null;
            if(TextUtils.isEmpty(prefix))
            {
                throw new RuntimeException("Invalid Seed");
            } else
            {
                seed = prefix;
                return seed;
            }

        }

        public static KeyParams createKeyParams(ConfigRegistry config)
        {
            // The seed is read first, so a missing seed fails before the salt is checked.
            KeyParams result = new KeyParams();
            result.seed = getSeed(config);
            result.salt = getSalt(config);
            return result;
        }

        public static byte[] encrypt(KeyParams params, byte[] raw)
            throws Exception
        {
            // A new key is derived on every call, so encrypt and decrypt must see the same
            // settings for a stored key to stay readable.
            return aesEncrypt(deriveKey(params.seed.toCharArray(), params.salt), raw);
        }

        public static byte[] decrypt(KeyParams params, byte[] encrypted)
            throws Exception
        {
            return aesDecrypt(deriveKey(params.seed.toCharArray(), params.salt), encrypted);
        }

        public static byte[] aesDecrypt(byte[] key, byte[] mInputBytes)
                throws Exception
        {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            // Mode 2 is Cipher.DECRYPT_MODE. The bare "AES" transformation uses the provider's
            // default mode and padding, which must match those used by aesEncrypt.
            cipher.init(2, skeySpec);
            return cipher.doFinal(mInputBytes);
        }


        public static byte[] deriveKey(char[] password, byte[] salt)
            throws Exception
        {
            // Uses 1000 iterations, and the key length in bits is 8 times the salt length. A
            // 16-byte salt yields a 16-byte AES-128 key; a salt of any size other than 16, 24 or
            // 32 bytes gives a key length that AES rejects.
            PBEKeySpec mKeySpec = new PBEKeySpec(password, salt, 1000, 8 * salt.length);
            SecretKeyFactory keyFactory = createKeyFactory();
            byte[] returnBytes;
            try
            {
                SecretKey key= keyFactory.generateSecret(mKeySpec);
                returnBytes=key.getEncoded();
            }
            catch(InvalidKeySpecException iese)
            {
                CnCLogger.Log.error(("InvalidKeySpecException: " + iese.getMessage()));
                throw iese;
            }
            return returnBytes;
        }


        public static byte[] aesEncrypt(byte[] key, byte[] mInputBytes)
            throws Exception
        {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, skeySpec);
            return cipher.doFinal(mInputBytes);
        }

    }
}
