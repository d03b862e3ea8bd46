// Stand-in for the Cast framework's CastContext: one per application, with its session manager
// and the route selector that matches Cast devices.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.util.Map;
import java.util.WeakHashMap;

public class CastContext {
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
    private static final Map<Context, CastContext> instances = new WeakHashMap<>();

    /**
     * Only the bare Cast category is required here; the Cast framework builds its merged selector
     * from the receiver application id.
     */
    private final MediaRouteSelector mergedSelector = new MediaRouteSelector.Builder().addControlCategory(CATEGORY_CAST).build();
    private final SessionManager sessionManager;

    private CastContext(Context context) {
        sessionManager = new SessionManager(MediaRouter.getInstance(context), mergedSelector);
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        Context application = context.getApplicationContext();
        CastContext instance = instances.get(application);
        if (instance == null) {
            instance = new CastContext(application);
            instances.put(application, instance);
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }
}
