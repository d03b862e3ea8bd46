package app.cast;

import C3.k_2;

import G2.t_2;

import c4.l_2;

import com.obletro.lumiere.MainActivity;

import app.bridge.w_2;

import app.profile.C_2;
import app.profile.E_2;

/** Invoked with the discovered Cast route to cast the request on it. */
public final class CastRouteCallback implements l_2 {
    public final MainActivity activity;
    public final NativeCastRequest request;
    public final k_2 callback;

    public CastRouteCallback(
            MainActivity activity,
            NativeCastRequest request,
            k_2 callback
    ) {
        this.activity = activity;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object value) {
        // The value must be a C_2 route; anything else throws before the try.
        C_2 route = (C_2) value;
        try {
            w2.g_2 sessionManager = activity.getCastContext().c;
            E_2.d(activity);
            t_2.c();
            w2.c_2 existingSession = sessionManager.c();
            // If a session exists, a() holds, and the selected route matches the request, the
            // media is loaded into that session directly. No listener or timeout is set up then.
            if (existingSession != null && existingSession.a()) {
                E_2.b();
                C_2 selectedRoute = E_2.c().g();
                if (MainActivity.routeMatches(selectedRoute, request)) {
                    activity.castMedia(existingSession, request, callback);
                    return N3.t_2.a;
                }
            }

            // castResult and castRequest are set before the listener is added and the route is
            // selected. This lets the handler's "BUSY" check see the start as in progress.
            activity.castResult = callback;
            activity.castRequest = request;
            w_2 listener = new w_2(activity);
            activity.castRouteListener = listener;
            t_2.c();
            sessionManager.a(listener);
            route.g(true);
            // The follow-up task runs 20000 ms after route selection and carries this request.
            activity.mainHandler.postDelayed(
                new M1.f_2(activity, 29, request),
                20000L
            );
        } catch (Exception error) {
            // State is cleared before the "CAST" reply, with a fixed fallback for a null message.
            activity.clearCastSession();
            String message = error.getMessage();
            callback.c("CAST", message != null ? message : "Cast failed", null);
        }
        return N3.t_2.a;
    }
}
