// Stand-in for androidx.mediarouter's MediaRouter (not served): one router per application with a
// default route and the routes the host adds (Cast devices found on the network); selecting a
// route tells the callbacks.
package androidx.mediarouter.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;
    private static final Map<Context, MediaRouter> routers = new WeakHashMap<>();

    private final List<RouteInfo> routes = new CopyOnWriteArrayList<>();
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;

    private MediaRouter() {
        defaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone", null, Collections.emptyList());
        routes.add(defaultRoute);
        selectedRoute = defaultRoute;
    }

    public static synchronized MediaRouter getInstance(Context context) {
        Context application = context.getApplicationContext();
        MediaRouter router = routers.get(application);
        if (router == null) {
            router = new MediaRouter();
            routers.put(application, router);
        }
        return router;
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /**
     * Selector and flags are ignored, so every callback hears every route, unlike
     * androidx.mediarouter, which filters callback events by selector.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** The host's part: a device offering these control categories appears on the network. */
    public RouteInfo addRoute(String id, String name, String description, String... controlCategories) {
        RouteInfo route = new RouteInfo(this, id, name, description, List.of(controlCategories));
        routes.add(route);
        for (Callback callback : callbacks) callback.onRouteAdded(this, route);
        return route;
    }

    /**
     * A disabled route is still selected and no unselect is reported, unlike androidx.mediarouter,
     * which ignores disabled routes.
     */
    void selectRoute(RouteInfo route) {
        selectedRoute = route;
        for (Callback callback : callbacks) callback.onRouteSelected(this, route);
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final MediaRouter router;
        private final String id;
        private final String name;
        private final String description;
        private final List<String> controlCategories;
        public boolean enabled = true;
        /** Non-zero: a session on this route fails to start with this error code. */
        public int startError;
        /** True: the device never answers a session start. */
        public boolean silent;

        RouteInfo(MediaRouter router, String id, String name, String description, List<String> controlCategories) {
            this.router = router;
            this.id = id;
            this.name = name;
            this.description = description;
            this.controlCategories = controlCategories;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.getControlCategories()) {
                if (controlCategories.contains(category)) return true;
            }
            return false;
        }

        public void select() {
            router.selectRoute(this);
        }
    }
}
