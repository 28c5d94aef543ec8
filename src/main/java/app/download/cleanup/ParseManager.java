/*
 * Queues manifest parse requests onto a lazily started background HandlerThread, where
 * ParseHandler picks the HLS, HSS or MPD populate method by the params' type. Each populate method
 * looks the asset up by the uuid held in params.metadata and, only in download states -3 or -2,
 * hands it to the parse engine together with the observers. A second thread, reached through
 * getHandler, keeps a list of client Messengers and records uuids that want permission callbacks;
 * ParserObserver and PermissionObserver send results to every Messenger in that list. The
 * synchronized pendingPermissions set links the two threads: uuids are added by client message 3,
 * read when observers are attached, and removed after population. setPaused re-queues outstanding
 * items read from a content-provider queue, and cleanup stops the parse thread so that the next
 * prepare starts a new one.
 */
package app.download.cleanup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.asset.manifest.ManifestBuilderCallback;
import app.asset.manifest.ManifestParserBase;
import app.asset.storage.AssetParamsBuilder;
import app.download.api.AssetTaskHandler;
import app.download.api.SegmentedAssetManager;
import app.download.api.SegmentedFileCallback;
import app.proxy.backplane.EventFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ParseManager implements AssetTaskHandler, SegmentedFileCallback {

    private static final String QUEUE_PARSING_URI = "/internal/queueParsing";

    public Context context;
    public String authority;
    public ManifestBuilderCallback parseEngine;
    /**
     * Uuids whose next parse should also get the permission observer. The set is synchronized
     * because the client thread adds to it while the parse thread reads and removes.
     */
    public Set<String> pendingPermissions;
    public ParserObserver parserObserver;
    public PermissionObserver permissionObserver;

    /**
     * Created by getParseHandler and set back to null by cleanup, together with parseThread.
     */
    public ParseHandler parseHandler;
    public HandlerThread parseThread;
    /**
     * Set by setPaused so that repeated unpause calls scan the outstanding queue only once.
     */
    public boolean outstandingChecked;

    public ClientMessageHandler clientHandler;
    public HandlerThread clientThread;
    /**
     * Reply-to Messengers of registered clients. Every access in this class synchronizes on the
     * list itself, because the client thread changes it while the observers walk it from other
     * threads.
     */
    public ArrayList<Messenger> clientMessengers = new ArrayList<>();

    /**
     * Null until the first prepare fetches it from the DI module. The populate methods and
     * ParseHandler's error path dereference it, so it must be set before any parse message runs.
     */
    public SegmentedAssetManager assetRepository = null;

    public ParseManager(Context context, String authority, ManifestBuilderCallback parseEngine) {
        this.context = context;
        this.authority = authority;
        this.parseEngine = parseEngine;
        this.pendingPermissions = Collections.synchronizedSet(new HashSet<String>());
        this.parserObserver = new ParserObserver(this);
        this.permissionObserver = new PermissionObserver(this);
        this.outstandingChecked = false;
    }


    @Override
    public Handler getHandler() {
        // The client thread and handler are built on first call only; later calls return the same
        // handler, whose messages are processed by ClientMessageHandler.
        if (clientHandler == null) {
            // Start up the thread running the client messenger
            clientThread = new HandlerThread("ClientMessageThread");
            try {
                clientThread.start();
            } catch (IllegalStateException e) {
                CnCLogger.Log.error("Failed to start parsing handler thread. Nothing will be parsed.");
            }
            // Get the HandlerThread's Looper and use it for our Handler
            clientHandler = new ClientMessageHandler(clientThread.getLooper(), this);
        }
        return clientHandler;
    }


    @Override
    public void prepare(AssetParams params) {
        // The repository is fetched before the message is queued, so that the parse thread finds
        // it set.
        if (assetRepository == null) {
            assetRepository = CommonUtil.getDiModule().getAssetManager();
        }
        // Messages are parsed one at a time on the parse thread, in the order they were sent; a
        // cancelled handler drops the request.
        final ParseHandler parser = getParseHandler();
        if (!parser.isCancelled()) {
            parser.sendMessage(parser.obtainMessage(ParseHandler.DO_PARSE, params));
        }
    }

    /**
     * A new segmented file is parsed by its params, which carry its uuid in metadata.
     */
    @Override
    public void onSegmentedFileReady(IEngVSegmentedFile segmentedFile, AssetParams params) {
        // The segmented file itself is not used; the params alone drive the parse, so their
        // metadata must already hold the uuid.
        prepare(params);
    }

    @Override
    public void setPaused(boolean paused) {
        // An unpause is skipped only after a scan has already been started. Traced: false scans
        // and sets the flag, a second false returns here, and true always scans again.
        if (outstandingChecked && !paused) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Not checking outstanding parse tasks, already checked");
            return;
        }
        outstandingChecked = true;

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Checking outstanding parse tasks ");

        // The provider query runs on a plain new thread so the caller is not blocked. setPaused
        // returns before the scan finishes.
        final Thread asyncUpdater = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = getContext(ParseManager.this).getContentResolver();
                Cursor results = null;

                try {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("Checking for existing items to parse");
                    }

                    Uri queueUri = Uri.parse("content://" + getAuthority(ParseManager.this) + QUEUE_PARSING_URI );
                    results = resolver.query(queueUri,
                            null,
                            null,
                            null,
                            null);
                    // moveToFirst is false on an empty cursor, so an empty queue submits nothing.
                    if (results != null && results.moveToFirst()) {
                        do {
                            VirtuosoSegmentedFile asset = (VirtuosoSegmentedFile) EventFactory.createSegmentedFileFromCursor(results);
                            AssetParams params = null;
                            // The row's getSegmentCount value chooses the builder: 6 builds HLS, 7
                            // builds HSS and 8 builds MPD params. Any other value is logged and
                            // its row skipped.
                            switch (asset.getSegmentCount()) {
                                case 6:
                                    HLSAssetBuilder builder = new HLSAssetBuilder();
                                    builder.setAssetId(asset.getAssetId());
                                    builder.setCacheable(asset.isDeletable());
                                    builder.setPriority((int) asset.getTotalSize());
                                    builder.setOfflinePinned(asset.isSegmented());
                                    // new URL throws on a malformed path. The outer catch then
                                    // ends the whole scan, so later rows are not submitted.
                                    builder.setUrl(new URL(asset.getLocalPath()));
                                    builder.setDeferred(asset.isFastPlay());
                                    params = builder.build();
                                    break;
                                case 7:
                                    HSSAssetBuilder hssBuilder = new HSSAssetBuilder();
                                    hssBuilder.setAssetId(asset.getAssetId());
                                    hssBuilder.setCacheable(asset.isDeletable());
                                    hssBuilder.setPriority((int) asset.getTotalSize());
                                    hssBuilder.setBitrate((int) asset.getSegmentDuration());
                                    hssBuilder.setUrl(new URL(asset.getLocalPath()));
                                    hssBuilder.setDeferred(asset.isFastPlay());
                                    params = hssBuilder.build();
                                    break;
                                case 8:
                                    MPDAssetBuilder mpdBuilder = new MPDAssetBuilder();
                                    mpdBuilder.setAssetId(asset.getAssetId());
                                    mpdBuilder.setCacheable(asset.isDeletable());
                                    mpdBuilder.setPriority((int) asset.getTotalSize());
                                    mpdBuilder.setBitrate((int) asset.getSegmentDuration());
                                    mpdBuilder.setUrl(new URL(asset.getLocalPath()));
                                    mpdBuilder.setDeferred(asset.isFastPlay());
                                    params = mpdBuilder.build();
                                    break;
                                default:
                                    CnCLogger.Log.warn("Could not reschedule parse for unrecognised asset type: " + asset.getSegmentCount() + " with url " + asset.getLocalPath());
                                    break;
                            }

                            if (params != null) {
                                // The populate methods look the asset up by params.metadata, so it must
                                // carry this row's uuid.
                                params.metadata = asset.getUniqueKey();
                                // Each row re-enters the normal prepare path, so it is parsed on
                                // the parse thread after any requests already queued.
                                prepare(params);

                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.debug("Adding item with uuid: " + asset.getUniqueKey());
                                }
                            }
                        } while (results.moveToNext());
                    }
                } catch (Exception e) {
                    // Any failure stops the loop at the current row, and the finally block still
                    // closes the cursor.
                    CnCLogger.Log.warn("Issue while checking for outstanding parsing tasks:" + e.getMessage());
                } finally {
                    if (results != null) {
                        results.close();
                    }
                }
            }
        });
        asyncUpdater.start();
    }

    @Override
    public void cleanup() {
        // Quits the parser thread
        if (parseHandler != null) {
            // Cancelling first makes handleMessage ignore a message that is already being
            // dispatched. removeMessages then drops the queued requests, and quit stops the
            // looper.
            parseHandler.cancel();
            parseHandler.removeMessages(ParseHandler.DO_PARSE);
            parseThread.quit();
            // Clearing both fields lets the next getParseHandler build a fresh, uncancelled
            // thread.
            parseHandler = null;
            parseThread = null;
        }
    }

    /**
     * The parser observer is always attached, while the permission observer is attached only when
     * the uuid was registered through client message 3.
     */
    public final AssetParams attachPermissionObserver(AssetParams params) {
        String uuid = params.metadata;
        PermissionObserver observer = null;
        if (pendingPermissions.contains(uuid)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Registering a permission observer for " + uuid);
            observer = permissionObserver;
        } else {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Not registering a permission observer for " + uuid);
        }
        params = AssetParamsBuilder.withObservers(params, parserObserver, observer);
        // The uuid is written back onto the returned params so later lookups by params.metadata still
        // find the asset, whatever withObservers carries over.
        params.metadata=uuid;
        return params;
    }

    // --------------------------------------------------------------------------------------------------
    // Parser management
    // --------------------------------------------------------------------------------------------------

    public final synchronized ParseHandler getParseHandler() {
        // Synchronized so that concurrent prepare calls, such as those from the scan thread,
        // create only one parse thread.
        if (parseHandler == null) {
            // Start up a separate thread for parsing so the calling thread is not blocked.
            parseThread = new HandlerThread("ParseThread");
            try {
                parseThread.start();
            } catch (IllegalStateException e) {
                CnCLogger.Log.error("Failed to start parsing handler thread. Nothing will be parsed.");
            }
            // Get a handler that can be used to post to the parse thread
            parseHandler = new ParseHandler(parseThread.getLooper(), this);
        }
        return parseHandler;
    }

    /**
     * The three static entry points let the nested ParseHandler call the instance populate
     * methods.
     */
    public static void parseHls(ParseManager manager, HLSAssetBuilder.HLSAssetParams params) {
        manager.populateHls(params);
    }

    public static void parseHss(ParseManager manager, HSSAssetBuilder.HSSAssetParams params) {
        manager.populateHss(params);
    }

    public static void parseMpd(ParseManager manager, MPDAssetBuilder.MPDAssetParams params) {
        manager.populateMpd(params);
    }

    public final void populateHls(HLSAssetBuilder.HLSAssetParams params) {
        // findAssetByUrl is called with the uuid from metadata, not with the manifest URL.
        IEngVSegmentedFile asset = (IEngVSegmentedFile) assetRepository.findAssetByUrl(params.metadata);

        if (asset == null) {
            // The exception is caught in ParseHandler, which then reports completion code 6 to the
            // clients.
            throw new IllegalArgumentException("Asset unavailable for population with uuid: " + params.metadata);
        }

        int assetState = asset.getDownloadState();
        // Only download states -3 and -2 are parsed; for other states nothing is sent to the
        // engine, but the pending uuid is still cleared.
        if (assetState == -3 || assetState == -2) {
            ManifestParserBase.ParseState parser = new ManifestParserBase.ParseState((HLSAssetBuilder.HLSAssetParams) attachPermissionObserver(params), null);
            // The HLS path wraps the observer-bearing params in a ParseState and passes the
            // manifest URL and the constant 2 to the engine.
            parseEngine.onHlsPlaylistParsed(asset, parser, params.getUrl(),
                    2);
        }
        // Reached only when nothing above threw, so a failed parse leaves the uuid pending for a
        // later retry.
        pendingPermissions.remove(params.metadata);
    }

    public final void populateHss(HSSAssetBuilder.HSSAssetParams params) {
        // Same lookup, state filter and pending-uuid clearing as populateHls, but the engine
        // builds the asset directly through createHssAsset.
        IEngVSegmentedFile asset = (IEngVSegmentedFile) assetRepository.findAssetByUrl(params.metadata);

        if (asset == null) {
            throw new IllegalArgumentException("Asset unavailable for population with uuid: " + params.metadata);
        }

        int assetState = asset.getDownloadState();
        if (assetState == -3 || assetState == -2) {
            parseEngine.createHssAsset((HSSAssetBuilder.HSSAssetParams) attachPermissionObserver(params), asset);
        }
        pendingPermissions.remove(params.metadata);
    }

    public final void populateMpd(MPDAssetBuilder.MPDAssetParams params) {
        // Same as populateHss, with createMpdAsset.
        IEngVSegmentedFile asset = (IEngVSegmentedFile) assetRepository.findAssetByUrl(params.metadata);

        if (asset == null) {
            throw new IllegalArgumentException("Asset unavailable for population with uuid: " + params.metadata);
        }

        int assetState = asset.getDownloadState();
        if (assetState == -3 || assetState == -2) {
            parseEngine.createMpdAsset((MPDAssetBuilder.MPDAssetParams) attachPermissionObserver(params), asset);
        }
        pendingPermissions.remove(params.metadata);
    }

    public final void addPendingUuid(String uuid) {
        // A duplicate uuid has no effect in the set. It stays pending until a populate call for
        // that uuid completes.
        pendingPermissions.add(uuid);
    }

    public static void addPendingPermission(ParseManager manager, String uuid) {
        manager.addPendingUuid(uuid);
    }


    /**
     * Handler class to run parser on separate thread
     */
    public static class ParseHandler extends Handler {
        /**
         * The only message code this handler parses; any other code is reported to clients as a
         * failure.
         */
        public static final int DO_PARSE = 1;

        public final ParseManager manager;
        /**
         * Set once by cancel and never cleared; cleanup replaces the whole handler instead.
         */
        public boolean cancelled=false;

        public ParseHandler(Looper looper, ParseManager manager) {
            super(looper);
            this.manager = manager;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void handleMessage(Message msg) {
            if (cancelled) {
                return;
            }

            switch (msg.what) {
                case DO_PARSE:
                    // Tags this thread's network traffic for TrafficStats accounting while
                    // manifests are fetched.
                    TrafficStats.setThreadStatsTag(-301989888);
                    AssetParams params = (AssetParams) msg.obj;
                    try {
                        // A type other than the three cases matches no branch, so nothing is
                        // parsed and no completion is sent.
                        switch(params.getType()) {
                            case HLS:
                                parseHls(manager, (HLSAssetBuilder.HLSAssetParams) params);
                                break;
                            case HSS:
                                parseHss(manager, (HSSAssetBuilder.HSSAssetParams) params);
                                break;
                            case MPDASH:
                                parseMpd(manager, (MPDAssetBuilder.MPDAssetParams) params);
                                break;
                        }
                    } catch (Exception e) {
                        CnCLogger.Log.error("Issue parsing asset", e);
                        // The asset is looked up again only to fill the failure report. If this
                        // lookup also fails, clients receive a null asset.
                        IEngVSegmentedFile asset = null;
                        try {
                            asset = (IEngVSegmentedFile) getAssetRepository(manager).findAssetByUrl(params.metadata);
                        } catch (Exception ex) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Asset not found in generating error for observer");
                        }
                        // Failures are reported as code 6 with canRepage false.
                        getParserObserver(manager).complete(asset, 6, false);
                    }
                    break;
                default:
                    CnCLogger.Log.error("Parsing: Wrong message "+msg.what);

                    IEngVSegmentedFile asset = null;
                    try {
                        // The cast is inside the try, so a message whose obj is not AssetParams
                        // still yields a report, with a null asset.
                        AssetParams assetParams = (AssetParams) msg.obj;
                        asset = (IEngVSegmentedFile) getAssetRepository(manager).findAssetByUrl(assetParams.metadata);
                    } catch (Exception ex) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Asset not found in generating error for observer");
                    }
                    getParserObserver(manager).complete(asset, 6, false);
                    break;
            }
        }
    }

    public static class ClientMessageHandler extends Handler {

        public final ParseManager manager;

        public ClientMessageHandler(Looper looper, ParseManager manager) {
            super(looper);
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Code 1 adds the sender's replyTo. Adding the same Messenger twice gives it two
                // entries, and each code-2 message removes one of them.
                case 1:
                    synchronized (getClientMessengers(manager)) {
                        getClientMessengers(manager).add(msg.replyTo);
                    }
                    break;
                case 2:
                    synchronized (getClientMessengers(manager)) {
                        getClientMessengers(manager).remove(msg.replyTo);
                    }
                    break;
                // Code 3 registers a uuid for permission callbacks on that uuid's next population.
                case 3:
                {
                    Bundle data = msg.getData();
                    // The class loader is set before any value is read from the bundle.
                    data.setClassLoader(ClientMessageHandler.class.getClassLoader());
                    String uuid = data.getString("uuid", null);
                    if (uuid != null) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Registering a permission observer");
                        addPendingPermission(manager, uuid);
                    } else {
                        CnCLogger.Log.warn("Register permission missing uuid");
                    }
                }
                break;
                default:
                    CnCLogger.Log.warn("Unhandled message in client message handler: " + msg.what);
                    break;
            }
        }
    }


    public static class ParserObserver implements ISegmentedAssetFromParserObserver {

        public final ParseManager manager;

        public ParserObserver(ParseManager manager) {
            this.manager = manager;
        }

        @Override
        public void complete(ISegmentedAsset segmentedAsset, int reason, boolean canRepage) {
            // One Bundle is built and attached to the message sent to each client. Keys: asset,
            // queued (from canRepage) and code (from reason).
            Bundle data = new Bundle();
            data.setClassLoader(ParserObserver.class.getClassLoader());
            data.putParcelable("asset", segmentedAsset);
            data.putBoolean("queued", canRepage);
            data.putInt("code", reason);

            synchronized (getClientMessengers(manager)) {
                for (int i = getClientMessengers(manager).size()-1; i >= 0; i--) {
                    try {
                        // Outgoing code 2 means parse completion and code 3 means a permission
                        // result. These are separate from the incoming registration codes handled
                        // by ClientMessageHandler.
                        Message msg = Message.obtain(null,
                                2);
                        msg.setData(data);
                        ((Messenger) getClientMessengers(manager).get(i)).send(msg);
                    } catch (RemoteException e) {
                        // The client is dead.  Remove it from the list;
                        // we are going through the list from back to front
                        // so this is safe to do inside the loop.
                        getClientMessengers(manager).remove(i);
                    }
                }
            }
        }
    }

    public static class PermissionObserver implements IQueue.IQueuedAssetPermissionObserver {

        public final ParseManager manager;

        public PermissionObserver(ParseManager manager) {
            this.manager = manager;
        }

        @Override
        public void onPermissionChecked(boolean asyncCall, boolean granted, IAsset asset, int status) {
            // Same broadcast pattern as ParserObserver, adding the permitted flag and using
            // message code 3.
            Bundle data = new Bundle();
            data.setClassLoader(PermissionObserver.class.getClassLoader());
            data.putBoolean("queued", asyncCall);
            data.putBoolean("permitted", granted);
            data.putInt("code", status);
            data.putParcelable("asset", asset);

            synchronized (getClientMessengers(manager)) {
                for (int i = getClientMessengers(manager).size()-1; i >= 0; i--) {
                    try {
                        Message msg = Message.obtain(null, 3);
                        msg.setData(data);
                        ((Messenger) getClientMessengers(manager).get(i)).send(msg);
                    } catch (RemoteException e) {
                        // The client is dead.  Remove it from the list;
                        // we are going through the list from back to front
                        // so this is safe to do inside the loop.
                        getClientMessengers(manager).remove(i);
                    }
                }
            }
        }
    }

    // Accessor methods
    public static SegmentedAssetManager getAssetRepository(ParseManager manager) { return manager.assetRepository; }
    /**
     * Returns the raw list, so callers cast each element to Messenger and must synchronize on the
     * list themselves.
     */
    public static ArrayList getClientMessengers(ParseManager manager) { return manager.clientMessengers; }
    public static String getAuthority(ParseManager manager) { return manager.authority; }
    public static ParserObserver getParserObserver(ParseManager manager) { return manager.parserObserver; }
    public static Context getContext(ParseManager manager) { return manager.context; }

}
