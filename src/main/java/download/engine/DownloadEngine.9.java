/*
 * Declares the state of a download engine and the types nested in it: references to the currently
 * active and the pending download thread, status bundles, a message list with its own lock object,
 * and links to the coordinator, asset repository and network listener. DownloadThread bundles the
 * per-download inputs, and WorkerSlot pairs an engine with a thread. The only logic here is
 * BlockReason, which turns a numeric block code into a readable name.
 */
package download.engine;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import app.download.api.AssetRepository;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentRecord;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.filewatch.NetworkMonitor;
import app.filewatch.StateSource;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.SocketFactory;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;
import net.http.HttpConnections;
import net.ralmero.keystore.SslFactories;

public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler {
    public SchedulerHandler scheduler;
    /**
     * AtomicReference lets threads read, set or swap the active and pending downloader without
     * holding a lock; both start empty, so readers must handle null.
     */
    public final AtomicReference<DownloadThread> activeDownloader = new AtomicReference<>(null);
    public final AtomicReference<DownloadThread> pendingDownloader = new AtomicReference<>(null);
    /**
     * Starts null, unlike statusBundle below, which starts as an empty Bundle and so is never null
     * before a first assignment.
     */
    public Bundle lastStatusBundle = null;
    public EngineCoordinator coordinator;
    public AssetRepository assetRepository;
    public Condition engineCondition;
    public VirtuosoEngineStatus engineStatus = null;
    public Bundle statusBundle = new Bundle();
    public SslFactories sslFactories = null;
    /**
     * ArrayList does no locking of its own; messageLock is a plain Object that can serve as a
     * monitor for guarding it.
     */
    public final List<Message> pendingMessages = new ArrayList<>();
    public final Object messageLock = new Object();
    public DownloadFlags flags = new DownloadFlags();
    public DownloadState state;
    public NetworkMonitor.Listener networkListener;
    public StateSource stateSource;
    public CnCReentrantLock.CnCCondition engineLock;

    /**
     * Both fields start null until assigned; the constructor sets nothing.
     */
    public static class WorkerSlot {
        public DownloadEngine engine;
        public DownloadThread thread;

        public WorkerSlot() {}
    }

    public static final class BlockReason {
        /**
         * Codes 1 through 9 map to named block reasons, 0 maps to DOWNLOAD_ALLOWED, and any other
         * value, including negatives, maps to INVALID_BLOCK; for example 7 gives
         * DOWNLOAD_BLOCKED_WIFI and 10 gives INVALID_BLOCK.
         */
        public static String blockReasonName(int reason) {
            switch (reason) {
                default:
                    return "INVALID_BLOCK";
                case 9:
                    return "DOWNLOAD_BLOCKED_ASSET_EXPIRED";
                case 8:
                    return "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";
                case 7:
                    return "DOWNLOAD_BLOCKED_WIFI";
                case 6:
                    return "DOWNLOAD_BLOCKED_AUTHENTICATION";
                case 5:
                    return "DOWNLOAD_BLOCKED_PAUSED";
                case 4:
                    return "DOWNLOAD_BLOCKED_STORAGE";
                case 3:
                    return "DOWNLOAD_BLOCKED_HEADROOM";
                case 2:
                    return "DOWNLOAD_BLOCKED_BATTERY";
                case 1:
                    return "DOWNLOAD_BLOCKED_CELL";
                case 0:
                    // Breaking out lets only code 0 reach the final return, since every other case
                    // returns directly.
                    break;
            }
            return "DOWNLOAD_ALLOWED";
        }
    }

    /**
     * Carries everything one download needs, including the asset, listener, event sink, SSL
     * factories and a back reference to the engine.
     */
    public static class DownloadThread extends Thread {
        public IEngVAsset asset;

        public DownloadListener downloadStore;

        public ConfigRegistry connectionInfo;

        /**
         * Starts at zero; being atomic, it can be incremented from several threads without losing
         * counts.
         */
        public AtomicInteger attemptCount = new AtomicInteger();

        public boolean eventsEnabled;

        public String assetPath;

        public String contentType;

        public DownloadState state;

        public boolean aborted = false;

        public Bundle extras;

        public DownloadEngine engine;

        /**
         * Starts null until a factory is assigned.
         */
        public SSLSocketFactory sslSocketFactory = null;

        public VirtuosoEventQueue eventSink;

        public ProgressCounter stats;

        public SslFactories sslFactories;
    }
}
