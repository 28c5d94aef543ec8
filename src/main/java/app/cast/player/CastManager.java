/*
 * Bridges the Google Cast session framework to the app's listener sets. SessionCallbacks receives
 * lifecycle events from the SessionManager, records a CastSessionState and fans events out to
 * session listeners, while PlayerCallbacks relays CastPlayer events to player listeners. The cast
 * context, session manager and current session are looked up afresh on each call and any of them
 * may be null, so most public methods quietly do nothing without a session. On start or resume the
 * remote media client goes to the CastPlayer, and attachSession() registers the message and cast
 * listeners under the static appNamespace, which detachSession() and sendMessage() also read at
 * call time.
 */
package app.cast.player;

import kotlin.Result;

import android.content.Context;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.callback.StringCallback;
import app.json.GsonSupplier;
import app.model.ChromeCastDevice;
import app.model.CastSessionState;
import app.model.PlayerState;
import app.cast.CastDeviceKt;
import app.cast.MediaMappersKt;
import app.cast.MediaInfoMappersKt;
import cast.error.CastError;
import cast.error.ErrorLevel;
import cast.error.ErrorAllocation;
import cast.media.ChromeCastMedia;
import cast.media.ChromeCastMediaTrack;
import cast.media.CastRequest;

import kotlin.Unit;

/**
 * Manages the cast service with information from media router
 * Propagates cast session & player session events to interested parties
 */
public class CastManager {

    /**
     * Used to obtain the MediaRouter in removeRoute() and the shared CastContext in
     * getCastContext().
     */
    public final Context context;
    /**
     * Only handed to the CastPlayer; nothing else in this class reads it.
     */
    public final GsonSupplier serializer;
    /**
     * Receives plain-text breadcrumbs for session lifecycle events and the text of attach errors.
     */
    public final StringCallback crashReporter;
    /**
     * The single listener instance added by registerSessionListener() and removed by
     * unregisterSessionListener(); removal only matches when this same object is passed.
     */
    public final SessionCallbacks sessionCallbacks;

    /**
     * Created once in the constructor and reused across sessions; each start or resume hands it
     * the new remote media client, and onSessionEnded hands it null.
     */
    public final CastPlayer sessionController;

    /**
     * Linked sets keep registration order, so listeners are notified in the order they were added,
     * and adding an equal listener a second time has no effect.
     */
    public final Set<CastEventListener> sessionListeners = new LinkedHashSet<>();
    public final Set<SessionCallback> playerListeners = new LinkedHashSet<>();
    public final Set<MessageListener> communicationListeners = new LinkedHashSet<>();

    /**
     * The same instance is added in attachSession() and removed in detachSession(), so both calls
     * must refer to this field.
     */
    public final Cast.Listener castSessionCallback;
    /**
     * Forwards only the message text; the device and namespace arguments are ignored.
     */
    public final Cast.MessageReceivedCallback routeCallback;

    /**
     * config is passed only to the CastPlayer. The anonymous callbacks built below read the
     * listener sets when an event arrives, not at construction, so listeners added later still
     * receive events.
     */
    public CastManager(Context context,
                       GsonSupplier serializer,
                       StringCallback crashReporter,
                       PlaybackState config
    ) {
        this.context = context;
        this.serializer = serializer;
        this.crashReporter = crashReporter;

        this.sessionCallbacks = new SessionCallbacks();

        this.sessionController = new CastPlayer(
                config,
                crashReporter,
                serializer, new PlayerCallbacks());

        // Forwards onVolumeChanged() to every player listener as a cast state change, after the superclass
        // handling has run.
        this.castSessionCallback = new Cast.Listener() {
            @Override
            public void onVolumeChanged() {
                super.onVolumeChanged();
                for (SessionCallback listener : getPlayerListeners()) {
                    listener.onSessionEnded();
                }
            }
        };
        this.routeCallback = new Cast.MessageReceivedCallback() {
            @Override
            public final void onMessageReceived(CastDevice castDevice, String namespace, String message) {
                for (MessageListener communicationListener : getCommunicationListeners()) {
                    communicationListener.onText(message);
                }
            }
        };
    }

    /**
     * Static, so one value is shared by every CastManager; attach, detach and send each read it at
     * the moment they run, so a change between attachSession() and detachSession() makes them use
     * different namespaces.
     */
    public static String appNamespace = "";

    public static void setAppNamespace(String namespace) {
        appNamespace = namespace;
    }

    /**
     * Starts as UNKNOWN. Every SessionCallbacks handler and startSession() write it;
     * startSession() also reads it so that RESUMING or RESUMED is not overwritten.
     */
    public CastSessionState sessionState = CastSessionState.UNKNOWN;

    /**
     * Empty overridable hook that receives the current session's device, or null when there is
     * none; called from startSession() and from every session lifecycle handler.
     */
    public void onRouteChanged(ChromeCastDevice device) {}

    /**
     * Empty overridable hook called by PlayerCallbacks.onStateChanged().
     */
    public void onStatusChanged(PlayerState status) {}

    /**
     * Adapts CastPlayer.Callback to the player listener set; as an inner class it reads this
     * manager's listeners and player.
     */
    public final class PlayerCallbacks implements CastPlayer.Callback {
        @Override
        public void onStateChanged(PlayerState status) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(status, "status");
            Iterator<SessionCallback> iterator;
            iterator = getPlayerListeners().iterator();
            while (iterator.hasNext()) {
                iterator.next().onErrorOccurred(status);
            }
            // The hook runs only after every player listener has been called.
            onStatusChanged(status);
        }

        @Override
        public void onMediaStatusUpdated(MediaStatus mediaStatus) {
            // Updates are dropped when the status or its getMediaInfo() value is null, so listeners never
            // receive a null media model.
            if (mediaStatus != null && mediaStatus.getMediaInfo() != null) {
                // The model is mapped once and the same object is passed to every listener.
                ChromeCastMedia mediaInfo = MediaMappersKt.toChromeCastMediaModel(mediaStatus);
                Iterator<SessionCallback> iterator;
                iterator = getPlayerListeners().iterator();
                while (iterator.hasNext()) {
                    iterator.next().onMediaStatusChanged(mediaInfo);
                }
            }
        }

        @Override
        public void onActiveTracksChanged() {
            // Tracks are read from the player's current media status, because this callback
            // carries no arguments.
            MediaStatus mediaStatus = getSessionControllerOf(CastManager.this).getMediaStatus();
            List tracks = null;
            // Without a media status the listeners receive null rather than an empty list.
            if (mediaStatus != null) {
                tracks = MediaMappersKt.toAvailableTracks(mediaStatus);
            }
            Iterator<SessionCallback> iterator;
            iterator = getPlayerListeners().iterator();
            while (iterator.hasNext()) {
                iterator.next().onTracksChanged(tracks);
            }
        }

        @Override
        public void onProgress(long position, long duration) {

            // Position and duration are forwarded unchanged, in whatever units the player reports.
            Iterator<SessionCallback> iterator = getPlayerListeners().iterator();
            while (iterator.hasNext()) {
                iterator.next().onProgress(position, duration);
            }
        }
    }

    /**
     * Every route whose id matches is passed to selectRoute(), not only the first one.
     */
    public void removeRoute(String deviceId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        MediaRouter mediaRouter = MediaRouter.getInstance(context);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(mediaRouter, "mediaRouter");
        Iterator iterator = mediaRouter.getRoutes().iterator();
        while (iterator.hasNext()) {
            MediaRouter.RouteInfo route = (MediaRouter.RouteInfo) iterator.next();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(route, "it");
            String id = route.getId();
            // areEqual is null-safe, so a route with a null id never matches the non-null
            // deviceId.
            if (kotlin.jvm.internal.Intrinsics.areEqual(id, deviceId)) {
                mediaRouter.selectRoute(route);
            }
        }
    }

    /**
     * Calls endCurrentSession(true) only when a current session exists and both isDisconnecting()
     * and isDisconnected() return false; otherwise does nothing.
     */
    public void reconnectSession() {
        SessionManager sessionManager = getSessionManager();
        if (sessionManager != null) {
            Session session = sessionManager.getCurrentSession();
            if (session != null && !session.isDisconnecting() && !session.isDisconnected()) {
                // Passing true also stops the receiver application instead of leaving it running
                // for a later resume.
                sessionManager.endCurrentSession(true);
            }
        }
    }

    /**
     * Maps the player's MediaStatus into a new ChromeCastMedia on each call, and returns null when
     * the player has no status.
     */
    public ChromeCastMedia getMediaStatus() {
        MediaStatus remoteMediaClient = sessionController.getMediaStatus();
        if (remoteMediaClient != null) {
            return MediaMappersKt.toChromeCastMediaModel(remoteMediaClient);
        }
        return null;
    }

    public CastSessionState getSessionState() {
        return sessionState;
    }

    /**
     * Selects the first audio track whose language equals lang exactly; see
     * selectTrackByLanguage().
     */
    public void selectAudioLanguage(String language) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(language, "lang");
        selectTrackByLanguage(language, ChromeCastMediaTrack.TrackType.AUDIO);
    }

    /**
     * Selects the first text track whose language equals lang exactly; see
     * selectTrackByLanguage().
     */
    public void selectTextLanguage(String language) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(language, "lang");
        selectTrackByLanguage(language, ChromeCastMediaTrack.TrackType.TEXT);
    }

    /**
     * The request is mapped to a MediaInfo, and the start position is passed through unchanged to
     * loadIfPresent().
     */
    public void loadMedia(CastRequest selectedMedia, long position) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(selectedMedia, "selectedMedia");
        sessionController.loadIfPresent(MediaInfoMappersKt.toMediaInfo(selectedMedia), position);
    }

    public void pausePlayback() {
        sessionController.play();
    }

    /**
     * A null session is ignored. Both registrations share one try block, so if
     * setMessageReceivedCallbacks() throws, addCastListener() is skipped and only the crash
     * reporter hears about it.
     */
    public final void attachSession(CastSession session) {
        if (session != null) {
            Object result = null;
            try {
                session.setMessageReceivedCallbacks(appNamespace, routeCallback);
                session.addCastListener(castSessionCallback);
                result = Unit.INSTANCE;
            } catch (Throwable throwable) {
                Object failure = kotlin.ResultKt.createFailure(throwable);
                result = failure;
            }
            // result holds Unit on success or a Result.Failure wrapping the exception; only the
            // failure case yields a non-null error here.
            Throwable error = (result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
            if (error != null) {
                // The throwable's toString() is appended, so the class name and message both
                // follow the prefix.
                String cause = "Cast session init error " + error;
                getCrashReporter().onValue(cause);
            }
        }
    }

    /**
     * Called at the end of notifySessionListeners(); it delegates to the player's detachSession().
     */
    public void updateSessionController() {
        sessionController.detachSession();
    }

    /**
     * Listeners receive the current state before the player sends its snapshot and asks for the status.
     */
    public void notifySessionListeners() {
        // getSessionState() is read again for each listener, so a listener that changes the state
        // alters what later listeners receive.
        Iterator<CastEventListener> iterator = sessionListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onStatusEvent(getSessionState());
        }
        updateSessionController();
    }

    public void togglePlayPause() {
        CastPlayer playerController = sessionController;
        if (!playerController.isMediaActive()) {
            playerController.pause();
        } else {
            playerController.reloadCurrentMedia();
        }
    }

    /**
     * Multiplies by 1000 and seeks the player, so 30 gives seekTo(30000).
     */
    public void setProgressIntervalSeconds(long seconds) {
        sessionController.seekTo(seconds * 1000);
    }

    public void setSessionState(CastSessionState sessionState) {
        this.sessionState = sessionState;
    }

    /**
     * Null or empty input leaves the player untouched. Otherwise the ids of selected tracks are
     * sent in list order: tracks 1 (selected), 2 and 3 (selected) give setActiveTracks([1, 3]),
     * and a non-empty list with nothing selected sends an empty array.
     */
    public void setActiveTrackIds(List<ChromeCastMediaTrack> tracks) {
        if (tracks != null && !tracks.isEmpty()) {
            List<ChromeCastMediaTrack> activeTracks = new ArrayList();
            for (ChromeCastMediaTrack track : tracks) {
                if (track.isSelected()) {
                    activeTracks.add(track);
                }
            }
            // The array is sized from the filtered list, so each index written below is in range.
            long[] ids = new long[activeTracks.size()];
            int i = 0;
            for (Object track : activeTracks) {
                int id = i + 1;
                if (i < 0) {
                    kotlin.collections.CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                ids[i] = ((ChromeCastMediaTrack) track).getId();
                i = id;
            }
            sessionController.setActiveTracks(ids);
        }
    }

    /**
     * The message is sent only when a session exists and its isConnected() is true; otherwise it is silently
     * dropped.
     */
    public void sendMessage(String message) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        CastSession cast = getCurrentSession();
        boolean connected = cast != null && cast.isConnected();
        if (connected) {
            if (cast != null) {
                cast.sendMessage(appNamespace, message);
            }
        }
    }

    /**
     * Looks up the current session again instead of taking one as a parameter, so callbacks are
     * removed only from whatever session is current now; with no session nothing is removed.
     */
    public final void detachSession() {
        CastSession session = getCurrentSession();
        if (session != null) {
            session.removeMessageReceivedCallbacks(appNamespace);
            session.removeCastListener(castSessionCallback);
        }
    }

    /**
     * Works on the tracks of a freshly mapped media model. Within the given type it clears the
     * first selected track, then selects the first track whose language equals the argument
     * exactly, so "en" does not match "en-US", and an unmatched language removes the earlier
     * choice without a replacement. The whole list, all types included, then goes to
     * setActiveTrackIds(). Example: audio en (id 1, selected), audio fr (id 2) and text en (id 3,
     * selected); choosing audio fr sends [2, 3].
     */
    public final void selectTrackByLanguage(String language, ChromeCastMediaTrack.TrackType trackType) {
        ChromeCastMedia mediaStatus = getMediaStatus();
        if (mediaStatus != null) {
            List<ChromeCastMediaTrack> tracks = mediaStatus.getMediaTracks();
            if (tracks != null) {
                List<ChromeCastMediaTrack> filterTracks = new ArrayList();
                for (ChromeCastMediaTrack track : tracks) {
                    if (track.getTrackType() == trackType) {
                        filterTracks.add(track);
                    }
                }
                Object track = null;
                Iterator<ChromeCastMediaTrack> iterator = filterTracks.iterator();
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    if (((ChromeCastMediaTrack) next).isSelected()) {
                        track = next;
                        break;
                    }
                }
                ChromeCastMediaTrack selectedTrack = (ChromeCastMediaTrack) track;
                // Only the first selected track of the type is cleared; any further selected
                // tracks of that type stay selected.
                if (selectedTrack != null) {
                    selectedTrack.setSelected(false);
                }
                track = null;
                for (ChromeCastMediaTrack mediaTrack : filterTracks) {
                    if (kotlin.jvm.internal.Intrinsics.areEqual(mediaTrack.getLanguage(), language)) {
                        track = mediaTrack;
                        break;
                    }
                }
                ChromeCastMediaTrack mediaTrack = (ChromeCastMediaTrack) track;
                if (mediaTrack != null) {
                    mediaTrack.setSelected(true);
                }
                // Passing the full list keeps the selections of the other track types in the id
                // array.
                setActiveTrackIds(tracks);
            }
        }
    }

    /**
     * Does nothing without a session. Failures from setVolume() are caught and discarded.
     */
    public void setVolume(double volume) {
        CastSession session = getCurrentSession();
        if (session != null) {
            Object result;
            try {
                session.setVolume(volume);
                result = Unit.INSTANCE;
            } catch (Throwable throwable) {
                result = kotlin.ResultKt.createFailure(throwable);
            }
        }
    }

    /**
     * Each add method ignores a listener that is already in its set.
     */
    public void addCommunicationListener(MessageListener communicationListener) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(communicationListener, "communicationListener");
        getCommunicationListeners().add(communicationListener);
    }

    public void addPlayerListener(SessionCallback playerListener) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(playerListener, "playerListener");
        getPlayerListeners().add(playerListener);
    }

    public void addSessionListener(CastEventListener sessionListener) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sessionListener, "sessionListener");
        getSessionListeners().add(sessionListener);
    }

    /**
     * Stores the namespace first so that the attachSession() call below registers under it.
     * Without a current session, only the namespace changes.
     */
    public void startSession(String namespace) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(namespace, "namespace");
        companion.setNamespace(namespace);
        CastSession session = getCurrentSession();
        if (session != null) {
            // A state of RESUMING or RESUMED is left untouched. Otherwise isConnecting() gives
            // STARTING and isConnected() gives STARTED.
            boolean resumeIsPending = getSessionState() == CastSessionState.RESUMING || getSessionState() == CastSessionState.RESUMED;
            if (!resumeIsPending && (session.isConnecting() || session.isConnected())) {
                setSessionState(session.isConnecting() ? CastSessionState.STARTING : CastSessionState.STARTED);
            }
            // The player gets the remote media client before the message and cast listeners are
            // registered, and onRouteChanged() fires last.
            sessionController.attachSession(session.getRemoteMediaClient());
            attachSession(session);
            onRouteChanged(getSelectedDevice());
        }
    }

    /**
     * Any throwable from getSharedInstance() is swallowed and null is returned, so every caller
     * treats a missing or failing CastContext as no cast at all.
     */
    public final CastContext getCastContext() {
        Object result;
        try {
            result = CastContext.getSharedInstance(context);
        } catch (Throwable throwable) {
            Object failure = kotlin.ResultKt.createFailure(throwable);
            result = failure;
        }
        Throwable error = (result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
        if (error != null) {
            error.getMessage();
            result = null;
        }
        return (CastContext) result;
    }

    /**
     * Null when there is no CastContext, no SessionManager or no current CastSession.
     */
    public final CastSession getCurrentSession() {
        SessionManager sessionManager = getSessionManager();
        if (sessionManager != null) {
            return sessionManager.getCurrentCastSession();
        }
        return null;
    }

    /**
     * Null when there is no session or the session reports no device; otherwise the CastDevice is
     * mapped to the app model.
     */
    public final ChromeCastDevice getSelectedDevice() {
        CastDevice device = null;
        CastSession session = getCurrentSession();
        if (session != null) {
            device = session.getCastDevice();
        }
        if (device != null) {
            return CastDeviceKt.toChromeCastDevice(device);
        }
        return null;
    }

    /**
     * Null exactly when getCastContext() returns null.
     */
    public final SessionManager getSessionManager() {
        CastContext context = getCastContext();
        if (context != null) {
            return context.getSessionManager();
        }
        return null;
    }

    /**
     * Returns 0.0 when there is no session, when isConnected() is false, or when reading the volume throws.
     */
    public double getVolume() {
        Object result;
        try {
            double volume = 0.0;
            CastSession session = getCurrentSession();
            if (session != null) {
                if (!session.isConnected()) {
                    session = null;
                }
                if (session != null) {
                    volume = session.getVolume();
                }
            }
            result = volume;
        } catch (Throwable throwable) {
            Object failure = kotlin.ResultKt.createFailure(throwable);
            result = failure;
        }
        Double defaultVolume = 0.0;
        // On success result is the boxed double; a Failure is replaced by the 0.0 default before
        // unboxing.
        return ((Number) ((result instanceof Result.Failure) ? defaultVolume : result)).doubleValue();
    }

    /**
     * Does nothing when getSessionManager() is null, so no lifecycle events reach SessionCallbacks
     * until a later call succeeds.
     */
    public void registerSessionListener() {
        SessionManager sessionManager = getSessionManager();
        if (sessionManager != null) {
            sessionManager.addSessionManagerListener(sessionCallbacks);
        }
    }

    /**
     * Removes the same sessionCallbacks instance; does nothing when no session manager is
     * available.
     */
    public void unregisterSessionListener() {
        SessionManager sessionManager = getSessionManager();
        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(sessionCallbacks);
        }
    }

    private Set<MessageListener> getCommunicationListeners() {
        return communicationListeners;
    }

    private Set<SessionCallback> getPlayerListeners() {
        return playerListeners;
    }

    private Set<CastEventListener> getSessionListeners() {
        return sessionListeners;
    }

    private StringCallback getCrashReporter() {
        return crashReporter;
    }

    /**
     * Accessors that take the manager explicitly and are used by the inner callback classes.
     */
    private CastPlayer getSessionControllerOf(CastManager manager) {
        return manager.sessionController;
    }

    private CastContext getCastContextOf(CastManager manager) {
        return manager.getCastContext();
    }

    private CastSession getCurrentSessionOf(CastManager manager) {
        return manager.getCurrentSession();
    }

    /**
     * Receives SessionManager lifecycle events. Each handler sets sessionState first and then
     * calls onRouteChanged() with the current device, so the hook and the listeners see the new
     * state; the order of the breadcrumb and the listener calls varies between handlers.
     */
    public final class SessionCallbacks implements SessionManagerListener<Session> {

        /**
         * Logs "buildErrorModel, errorCode" with the code appended without a space (7 gives
         * "buildErrorModel, errorCode7"), then wraps the code with the current media model, which
         * may be null, as a FATAL SESSION error.
         */
        public final CastError.CastDomainError buildErrorModel(int num) {
            CastError.CastDomainError result;
            getCrashReporter().onValue("buildErrorModel, errorCode" + num);
            result = new CastError.CastDomainError(getMediaStatus(), num, ErrorLevel.FATAL, ErrorAllocation.SESSION);
            return result;
        }

        @Override
        public void onSessionSuspended(Session session, int num) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(session, "session");
            setSessionState(CastSessionState.UNKNOWN);
            onRouteChanged(getSelectedDevice());
            getCrashReporter().onValue("onSessionSuspended");
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(session, "session");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sessionId, "sessionId");
            setSessionState(CastSessionState.RESUMING);
            onRouteChanged(getSelectedDevice());
            getCrashReporter().onValue("onSessionResuming");
            for (CastEventListener listener : getSessionListeners()) {
                listener.onStatusEvent(CastSessionState.RESUMING);
            }
        }

        /**
         * Ending with num 0, or a getCastReasonCodeForCastStatusCode(num) result of 2, is reported
         * as ENDED. Any other code is reported as an error. Without a cast context, only 0 counts as ENDED.
         */
        @Override
        public void onSessionEnded(Session session, int num) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(session, "session");
            setSessionState(CastSessionState.ENDED);
            onRouteChanged(getSelectedDevice());
            CastContext castContext = getCastContextOf(CastManager.this);
            Integer statusCode = castContext != null ? Integer.valueOf(castContext.getCastReasonCodeForCastStatusCode(num)) : null;
            boolean resumeNotAllowed = num == 0 || (statusCode != null && statusCode.intValue() == 2);
            if (resumeNotAllowed) {
                for (CastEventListener listener : getSessionListeners()) {
                    listener.onStatusEvent(CastSessionState.ENDED);
                    // The breadcrumb sits inside the loop, so it is sent once per listener and not
                    // at all when no listeners are registered; the error branch below behaves the
                    // same way.
                    getCrashReporter().onValue("onSessionEnded");
                }
            } else {
                for (CastEventListener listener : getSessionListeners()) {
                    listener.onMessageEvent(buildErrorModel(num));
                    getCrashReporter().onValue("onSessionEnded code=" + num);
                }
            }
            // The player is cleared before detachSession(), which looks up the current session
            // again rather than using the session argument.
            getSessionControllerOf(CastManager.this).attachSession(null);
            detachSession();
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(session, "session");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sessionId, "sessionId");
            setSessionState(CastSessionState.STARTED);
            CastPlayer playerController = getSessionControllerOf(CastManager.this);
            CastSession currSession = getCurrentSessionOf(CastManager.this);
            // The current CastSession is fetched through the manager because the callback's
            // argument is typed as a plain Session; a null lookup hands the player null.
            playerController.attachSession(currSession != null ? currSession.getRemoteMediaClient() : null);
            // The message and cast listeners are registered after the player is attached; the
            // route hook and the STARTED event follow.
            CastManager.this.setupSessionFrom(getCurrentSessionOf(CastManager.this));
            onRouteChanged(getSelectedDevice());
            for (CastEventListener listener : getSessionListeners()) {
                listener.onStatusEvent(CastSessionState.STARTED);
            }
            getCrashReporter().onValue("onSessionStarted");
        }

        @Override
        public void onSessionStartFailed(Session session, int num) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(session, "session");
            setSessionState(CastSessionState.UNKNOWN);
            onRouteChanged(getSelectedDevice());
            for (CastEventListener listener : getSessionListeners()) {
                listener.onMessageEvent(buildErrorModel(num));
            }
            detachSession();
            getCrashReporter().onValue("onSessionStartFailed");
        }

        @Override
        public void onSessionResumed(Session session, boolean suspended) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(session, "session");
            setSessionState(CastSessionState.RESUMED);
            onRouteChanged(getSelectedDevice());
            CastPlayer playerController = getSessionControllerOf(CastManager.this);
            CastSession currSession = getCurrentSessionOf(CastManager.this);
            playerController.attachSession(currSession != null ? currSession.getRemoteMediaClient() : null);
            CastManager.this.setupSessionFrom(getCurrentSessionOf(CastManager.this));
            getCrashReporter().onValue("onSessionResumed");
            for (CastEventListener listener : getSessionListeners()) {
                listener.onStatusEvent(CastSessionState.RESUMED);
            }
        }

        @Override
        public void onSessionResumeFailed(Session session, int num) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(session, "session");
            setSessionState(CastSessionState.UNKNOWN);
            onRouteChanged(getSelectedDevice());
            for (CastEventListener listener : getSessionListeners()) {
                listener.onMessageEvent(buildErrorModel(num));
            }
            getCrashReporter().onValue("onSessionResumeFailed");
            detachSession();
            // After detaching, reconnectSession() may end whatever session is still current.
            reconnectSession();
        }

        @Override
        public void onSessionStarting(Session session) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(session, "session");
            setSessionState(CastSessionState.STARTING);
            onRouteChanged(getSelectedDevice());
            for (CastEventListener listener : getSessionListeners()) {
                listener.onStatusEvent(CastSessionState.STARTING);
            }
            getCrashReporter().onValue("onSessionStarting");
        }

        @Override
        public void onSessionEnding(Session session) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(session, "session");
            setSessionState(CastSessionState.ENDING);
            onRouteChanged(getSelectedDevice());
            getCrashReporter().onValue("onSessionEnding");
            for (CastEventListener listener : getSessionListeners()) {
                listener.onStatusEvent(CastSessionState.ENDING);
            }
        }
    }

    /**
     * Static helper whose setNamespace() writes the shared appNamespace, so the change affects
     * every CastManager.
     */
    public static final class Companion {

        public final void setNamespace(String value) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
            setAppNamespace(value);
        }

        public Companion() {}
        /**
         * The marker argument is ignored; this constructor delegates to the no-argument one.
         */
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Forwards to attachSession(), which ignores a null session.
     */
    private void setupSessionFrom(CastSession session) {
        attachSession(session);
    }

    /**
     * Single static instance that startSession() uses to set the namespace.
     */
    public static final Companion companion = new Companion(null);
}
