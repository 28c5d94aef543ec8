/*
 * Tracks media routes that match a Cast receiver app in a map keyed by route id, and pushes a
 * fresh list of ChromeCastDevice values to every DeviceListListener on each change.
 * startDiscovery() posts to the main looper a task that builds the selector for the receiver id,
 * stores the MediaRouter, rescans the existing routes and registers RouterCallback with active
 * scanning; the callback's events then add, replace or remove entries. The router and selector
 * stay null until that task runs, and their getters throw when read earlier, so addRoute() and
 * rescanRoutes() depend on discovery having begun.
 */
package app.cast.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.model.ChromeCastDevice;

import kotlin.collections.CollectionsKt;

/**
 * Keeps track of Chromecast devices, used in the list of available devices
 */
public final class RouteManager {
    /**
     * Used only to fetch the MediaRouter inside the posted discovery task.
     */
    public final Context context;
    public final Set<DeviceListListener> listeners;
    /**
     * Bound to the main looper, so discovery setup runs on the main thread whichever thread calls
     * startDiscovery().
     */
    public final Handler handler;
    /**
     * Keyed by route id in insertion order; putting an existing id again replaces the device but
     * keeps its position.
     */
    public final Map<String, ChromeCastDevice> routes;

    public RouteManager(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.listeners = new LinkedHashSet();
        this.handler = new Handler(Looper.getMainLooper());
        this.routes = new LinkedHashMap();
    }

    private Context getContext() {
        return this.context;
    }

    private Handler getHandler() {
        return this.handler;
    }

    private Set<DeviceListListener> getListeners() {
        return this.listeners;
    }

    private Map<String, ChromeCastDevice> getRoutes() {
        return this.routes;
    }

    /**
     * Copies the values into a new list, so listeners get a snapshot that later map changes do not
     * alter.
     */
    public List<ChromeCastDevice> getRouteList() {
        return CollectionsKt.toList(getRoutes().values());
    }

    public final void notifyListeners() {
        for (DeviceListListener listener : getListeners()) {
            listener.onDevicesUpdated(getRouteList());
        }
    }

    /**
     * Routes outside the selector are ignored without notice. isSelected is captured at this
     * moment and refreshed only when onRouteChanged adds the route again. Throws if discovery has
     * not yet set the selector.
     */
    public final void addRoute(MediaRouter.RouteInfo route) {
        if (route != null && route.matchesSelector(getMediaRouteSelector())) {
            getRoutes().put(route.getId(), new ChromeCastDevice(route.getId(), route.getName(), route.isSelected()));
            notifyListeners();
        }
    }

    public void addListener(DeviceListListener listener) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listener, "listener");
        getListeners().add(listener);
    }

    public void onRouteUpdate() {
        notifyListeners();
    }

    public void startDiscovery(String receiverAppId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(receiverAppId, "receiverAppId");
        // An empty receiver id returns before anything is posted, leaving the router and the
        // selector unset.
        if (receiverAppId.length() == 0) {
            return;
        }
        this.getHandler().post(new Runnable() {
            @Override
            public final void run() {
                MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
                builder.addControlCategory(com.google.android.gms.cast.CastMediaControlIntent.categoryForCast(receiverAppId));
                MediaRouteSelector selector = builder.build();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(selector, "MediaRouteSelector.Build\u2026\n                .build()");
                setRouteSelector(RouteManager.this, selector);
                MediaRouter mediaRouter = MediaRouter.getInstance(getContext());
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(mediaRouter, "MediaRouter.getInstance(context)");
                setMediaRouter(RouteManager.this, mediaRouter);
                // Existing routes are loaded before the callback is added, so listeners see the
                // current devices without waiting for a router event.
                rescanRoutes();
                // Active scanning is requested for as long as this callback stays registered.
                getMediaRouter().addCallback(RouteManager.this.getMediaRouteSelector(), routerCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            }
        });
    }

    /**
     * onRouteAdded and onRouteChanged both add or replace a route. onRouteRemoved removes a route by
     * id and notifies even if the id was absent.
     */
    public final class RouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            addRouteOf(RouteManager.this, route);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            addRouteOf(RouteManager.this, route);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route != null) {
                RouteManager.getRoutesOf(RouteManager.this).remove(route.getId());
                notifyRoutesChanged(RouteManager.this);
            }
        }
    }

    /**
     * A single instance, so every addCallback() call passes the same object.
     */
    private final RouterCallback routerCallback = new RouterCallback();

    /**
     * Set only by the posted discovery task; null until that task runs.
     */
    public MediaRouteSelector mediaRouteSelector;

    public MediaRouter mediaRouter;

    /**
     * Clears the map first so stale devices drop out. Listeners are notified once per kept route,
     * and once when none match.
     */
    public final void rescanRoutes() {
        getRoutes().clear();
        for (MediaRouter.RouteInfo route : getMediaRouter().getRoutes()) {
            addRoute(route);
        }
        if (getRoutes().isEmpty()) {
            notifyListeners();
        }
    }

    /**
     * Static accessors that give the inner callback and the posted task access to private members.
     */
    public static final Context getContextOf(RouteManager manager) {
        return manager.getContext();
    }

    public static final MediaRouteSelector getMediaRouteSelectorOf(RouteManager manager) {
        return manager.getMediaRouteSelector();
    }

    public static final MediaRouter getMediaRouterOf(RouteManager manager) {
        return manager.getMediaRouter();
    }

    public static final Map getRoutesOf(RouteManager manager) {
        return manager.getRoutes();
    }

    public static final void notifyRoutesChanged(RouteManager manager) {
        manager.notifyListeners();
    }

    public static final void addRouteOf(RouteManager manager, MediaRouter.RouteInfo route) {
        manager.addRoute(route);
    }

    public static final void setRouteSelector(RouteManager manager, MediaRouteSelector mediaRouteSelector) {
        manager.mediaRouteSelector = mediaRouteSelector;
    }

    public static final void setMediaRouter(RouteManager manager, MediaRouter mediaRouter) {
        manager.mediaRouter = mediaRouter;
    }

    public static final void rescanRoutesOf(RouteManager manager) {
        manager.rescanRoutes();
    }

    /**
     * Throws UninitializedPropertyAccessException until the startDiscovery() task has stored the
     * router.
     */
    private MediaRouter getMediaRouter() {
        MediaRouter result = mediaRouter;
        if (result == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mediaRouter");
            throw null;
        }
        return result;
    }

    private final MediaRouteSelector getMediaRouteSelector() {
        MediaRouteSelector result = mediaRouteSelector;
        if (result == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mediaRouteSelector");
            throw null;
        }
        return result;
    }
}
