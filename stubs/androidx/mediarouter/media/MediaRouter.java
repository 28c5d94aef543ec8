package androidx.mediarouter.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for androidx.mediarouter's MediaRouter (mediarouter): a plain stand-in for the device's
 * routes. The device's own speaker and screen is the route selected from the start; a route that a
 * provider discovers (the cast framework's, for a cast device on the network) is added through
 * addProviderRoute. Selecting a route tells the callbacks that both routes changed and which one
 * is selected.
 */
public final class MediaRouter {
    /** Flag for addCallback: scan actively for routes while the callback is registered. */
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<Callback> callbacks = new ArrayList<>();

    private MediaRouter() {
        RouteInfo defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone",
                Collections.singletonList("android.media.intent.category.LIVE_AUDIO"), null);
        defaultRoute.selected = true;
        routes.add(defaultRoute);
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void selectRoute(RouteInfo route) {
        for (RouteInfo each : routes) {
            if (each.selected != (each == route)) {
                each.selected = each == route;
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onRouteChanged(this, each);
                }
            }
        }
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onRouteSelected(this, route);
        }
    }

    /** Stands for a route provider publishing a route it discovered; the callbacks hear it added. */
    public RouteInfo addProviderRoute(String id, String name, String controlCategory, Bundle extras) {
        RouteInfo route = new RouteInfo(id, name, Collections.singletonList(controlCategory), extras);
        routes.add(route);
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onRouteAdded(this, route);
        }
        return route;
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final String id;
        private final String name;
        private final List<String> controlCategories;
        private final Bundle extras;
        boolean selected;

        RouteInfo(String id, String name, List<String> controlCategories, Bundle extras) {
            this.id = id;
            this.name = name;
            this.controlCategories = controlCategories;
            this.extras = extras;
        }

        public Bundle getExtras() {
            return extras;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.getControlCategories()) {
                if (controlCategories.contains(category)) {
                    return true;
                }
            }
            return false;
        }
    }
}
