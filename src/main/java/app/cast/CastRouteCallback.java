/*
 * Runs once route lookup has found a route for a NativeCastRequest. If a connected session already
 * sits on the matching route, the media is loaded into it. Otherwise the pending request and reply
 * are recorded on the activity, a session listener is registered, the route is selected and a 20 s
 * timeout is armed. Failures call clearCastSession and answer the reply with a CAST error.
 */
package app.cast;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.obletro.lumiere.MainActivity;

import app.bridge.DelegatingAdapter;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Invoked with the discovered Cast route to cast the request on it. */
public final class CastRouteCallback implements Function1<MediaRouter.RouteInfo, Unit> {
    public final MainActivity activity;
    public final NativeCastRequest request;
    public final MethodChannel.Result result;

    public CastRouteCallback(
            MainActivity activity,
            NativeCastRequest request,
            MethodChannel.Result result
    ) {
        this.activity = activity;
        this.request = request;
        this.result = result;
    }

    @Override
    public final Unit invoke(MediaRouter.RouteInfo route) {
        try {
            SessionManager sessionManager = activity.getCastContext().getSessionManager();
            MediaRouter router = MediaRouter.getInstance(activity);
            CastSession existingSession = sessionManager.getCurrentCastSession();
            // If a session exists, is connected, and the selected route matches the request, the
            // media is loaded into that session directly. No listener or timeout is set up then.
            if (existingSession != null && existingSession.isConnected()) {
                MediaRouter.RouteInfo selectedRoute = router.getSelectedRoute();
                if (MainActivity.routeMatches(selectedRoute, request)) {
                    activity.castMedia(existingSession, request, result);
                    return Unit.INSTANCE;
                }
            }

            // castResult is set before route.select, so any castMedia that arrives meanwhile is
            // rejected with BUSY. castRequest is the object that the timeout task compares by
            // identity.
            activity.castResult = result;
            activity.castRequest = request;
            DelegatingAdapter listener = new DelegatingAdapter(activity);
            activity.castRouteListener = listener;
            sessionManager.addSessionManagerListener(listener, CastSession.class);
            // The route is selected only after the listener is added, so session events caused by
            // the selection reach that listener.
            route.select();
            activity.mainHandler.postDelayed(
                new DeferredTask(activity, 29, request),
                20000L
            );
        } catch (Exception error) {
            activity.clearCastSession();
            String message = error.getMessage();
            result.error("CAST", message != null ? message : "Cast failed", null);
        }
        return Unit.INSTANCE;
    }
}
