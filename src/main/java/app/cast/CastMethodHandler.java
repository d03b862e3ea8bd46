package app.cast;

import C3.k_2;

import D3.m_2;
import D3.n_2;
import D3.o_2;

import G2.t_2;

import L1.N_2;

import android.os.Build;
import android.view.WindowManager;

import com.obletro.lumiere.MainActivity;

import app.profile.E_2;
import app.profile.r_2;

import l4.p;

/**
 * Platform-channel handler backed by {@link MainActivity}; {@code kind} selects which group of
 * calls it answers.
 */
public final class CastMethodHandler implements n_2 {
    /**
     * 0 answers the TV query, 1 the screen-awake toggle, 2 the stream chooser and 3 Cast control.
     * Any other value handles picture-in-picture.
     */
    public final int kind;
    public final MainActivity activity;

    public CastMethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(m_2 call, o_2 result) {
        // The result must be a k_2; any other o_2 fails here with ClassCastException before a
        // method is matched.
        k_2 reply = (k_2) result;
        switch (kind) {
            case 0:
                if ("isAndroidTv".equals(call.a)) {
                    reply.a(activity.isTelevision());
                } else {
                    reply.b();
                }
                break;
            case 1:
                if ("setPlaybackScreenAwake".equals(call.a)) {
                    // A missing or non-Boolean value counts as false.
                    boolean enabled = Boolean.TRUE.equals(call.a("enabled"));
                    // Only television devices change the window flag. Elsewhere the call still
                    // succeeds with a null reply.
                    if (activity.isTelevision()) {
                        if (enabled) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    reply.a(null);
                } else {
                    reply.b();
                }
                break;
            case 2:
                if ("openStreamUrlChooser".equals(call.a)) {
                    String url = (String) call.a("url");
                    String title = (String) call.a("title");
                    // A title that p.Z rejects is treated like a missing one, so it gets the
                    // default.
                    if (title != null && p.Z(title)) title = null;
                    if (title == null) title = "Open with";
                    // The url is checked after the title defaults are applied. A missing url
                    // replies "ARG", and the break skips the chooser.
                    if (url == null || p.Z(url)) {
                        reply.c("ARG", "missing url", null);
                        break;
                    }
                    try {
                        activity.showVideoChooser(url, title);
                        reply.a(null);
                    } catch (Exception exception) {
                        String message = exception.getMessage();
                        reply.c("OPEN", message, null);
                    }
                } else {
                    reply.b();
                }
                break;
            case 3: {
                String method = call.a;
                // Every handled method below returns, so the trailing reply.b() is reached only
                // for a null or unknown method.
                if (method != null) {
                    switch (method) {
                        case "castMedia": {
                            String routeId = (String) call.a("routeId");
                            // Values rejected by p.Z count as absent. routeId and streamUrl have
                            // no default; title, contentType and streamType do.
                            if (routeId == null || p.Z(routeId)) routeId = null;
                            String streamUrl = (String) call.a("streamUrl");
                            if (streamUrl == null || p.Z(streamUrl)) streamUrl = null;
                            String title = (String) call.a("title");
                            if (title != null && p.Z(title)) title = null;
                            if (title == null) {
                                title = "SublimeTV";
                            }
                            String contentType = (String) call.a("contentType");
                            if (contentType != null && p.Z(contentType)) contentType = null;
                            if (contentType == null) {
                                contentType = "video/*";
                            }
                            String streamType = (String) call.a("streamType");
                            if (streamType != null && p.Z(streamType)) streamType = null;
                            if (streamType == null) {
                                streamType = "BUFFERED";
                            }
                            // Only the two required values can still be null here. This keeps
                            // NativeCastRequest.hashCode from meeting null in its non-nullable
                            // fields.
                            if (routeId == null || streamUrl == null) {
                                reply.c("ARG", "Missing Cast route or stream URL", null);
                                return;
                            }
                            // routeName, routeDescription and posterUrl pass through without
                            // checks and may be null.
                            NativeCastRequest request = new NativeCastRequest(
                                    routeId,
                                    (String) call.a("routeName"),
                                    (String) call.a("routeDescription"),
                                    streamUrl,
                                    title,
                                    (String) call.a("posterUrl"),
                                    contentType,
                                    streamType
                            );
                            // Only one start may be in flight. CastRouteCallback sets castResult
                            // while it waits for a session, so a second request during that time
                            // gets "BUSY".
                            if (activity.castResult != null) {
                                reply.c("BUSY", "Another Cast request is already starting", null);
                                return;
                            }
                            try {
                                // The router is initialised before the listener is registered and
                                // the route is looked up.
                                activity.initMediaRouter();
                                registerListener:
                                if (activity.mediaRouterCallback == null) {
                                    w2.a_2 castContext;
                                    try {
                                        castContext = activity.getCastContext();
                                    } catch (Exception contextException) {
                                        // Without a Cast context the listener is skipped; the route lookup still runs.
                                        break registerListener;
                                    }
                                    r_2 callback = new r_2(14, activity);
                                    // The field is set before the callback is added to the session
                                    // manager.
                                    activity.mediaRouterCallback = callback;
                                    t_2.c();
                                    castContext.c.a(callback);
                                }
                                // The route lookup keeps retrying until 7 s from now.
                                activity.findRouteWithRetry(
                                    request,
                                    System.currentTimeMillis() + 7000,
                                    new CastRouteCallback(activity, request, reply),
                                    new D4.m_2(reply, 6, activity)
                                );
                            } catch (Exception exception) {
                                // Any failure clears the Cast session state before the "CAST"
                                // error reply. Null messages get a fixed fallback.
                                activity.clearCastSession();
                                String message = exception.getMessage();
                                reply.c("CAST", message != null ? message : "Cast failed", null);
                            }
                            return;
                        }
                        case "discoverDevices": {
                            Number rawTimeout = (Number) call.a("timeoutMs");
                            // Fractional timeouts are truncated and a missing one means 4000 ms.
                            // With the clamp, a request for 250 ms waits 1000 ms and 20000 ms
                            // waits 8000 ms.
                            int timeoutMs = rawTimeout != null ? rawTimeout.intValue() : 4000;
                            try {
                                E_2 router = E_2.d(activity);
                                // The previous discovery listener is removed first. A failed
                                // removal is ignored, and the field is cleared either way.
                                RouteDiscoveryCallback existing = activity.pipReceiverListener;
                                if (existing != null) {
                                    try {
                                        router.e(existing);
                                    } catch (Exception ignored) {
                                    }
                                }
                                activity.pipReceiverListener = null;
                                activity.initMediaRouter();
                                // Restarts discovery and schedules the reply after the timeout, clamped to 1-8 s.
                                activity.mainHandler.postDelayed(
                                    new M1.f_2(activity, 28, reply),
                                    N_2.u(timeoutMs, 1000, 8000)
                                );
                            } catch (Exception error) {
                                String message = error.getMessage();
                                reply.c("CAST_DISCOVERY", message != null ? message : "Cast discovery failed", null);
                            }
                            return;
                        }
                        case "stopCasting":
                            // stopCastSession sends the reply itself.
                            activity.stopCastSession(reply);
                            return;
                        case "playPause":
                            // Toggles playback; the reply is the new playing state.
                            try {
                                w2.a_2 castContext = activity.getCastContext();
                                t_2.c();
                                w2.c_2 session = castContext.c.c();
                                x2.g_2 client;
                                if (session != null) {
                                    t_2.c();
                                    client = session.j;
                                } else {
                                    client = null;
                                }
                                // Having no session and having a session without a client give the
                                // same "MEDIA_CLIENT" error.
                                if (client == null) {
                                    reply.c("MEDIA_CLIENT", "Cast media client is unavailable", null);
                                    return;
                                }
                                // The two branches differ only in the h_2 code (3 or 5) and the
                                // Boolean sent back. Each branch replies whichever path client.u()
                                // selects.
                                if (client.k()) {
                                    t_2.c();
                                    if (!client.u()) {
                                        x2.g_2.t();
                                    } else {
                                        x2.g_2.v(new x2.h_2(client, 3, false));
                                    }
                                    reply.a(Boolean.FALSE);
                                    return;
                                }
                                t_2.c();
                                if (!client.u()) {
                                    x2.g_2.t();
                                } else {
                                    x2.g_2.v(new x2.h_2(client, 5, false));
                                }
                                reply.a(Boolean.TRUE);
                            } catch (Exception error) {
                                String message = error.getMessage();
                                reply.c("CONTROL", message != null ? message : "Cast control failed", null);
                            }
                            return;
                        case "seekBy": {
                            Number delta = (Number) call.a("deltaMs");
                            // A missing delta seeks by 0 ms.
                            long deltaMs = delta != null ? delta.longValue() : 0L;
                            try {
                                w2.a_2 castContext = activity.getCastContext();
                                t_2.c();
                                w2.c_2 session = castContext.c.c();
                                x2.g_2 client;
                                if (session != null) {
                                    t_2.c();
                                    client = session.j;
                                } else {
                                    client = null;
                                }
                                if (client == null) {
                                    reply.c("MEDIA_CLIENT", "Cast media client is unavailable", null);
                                    return;
                                }
                                // The result is floored at 0 but has no upper bound: a sum of
                                // -7000 becomes 0.
                                long position = Math.max(0L, client.a() + deltaMs);
                                activity.seekCast(position, reply);
                            } catch (Exception error) {
                                String message = error.getMessage();
                                reply.c("CONTROL", message != null ? message : "Cast seek failed", null);
                            }
                            return;
                        }
                        case "seekTo": {
                            // Absolute seek; a missing position seeks to 0.
                            Number position = (Number) call.a("positionMs");
                            activity.seekCast(position != null ? position.longValue() : 0L, reply);
                            return;
                        }
                        default:
                            break;
                    }
                }
                reply.b();
                break;
            }
            default:
                if ("enterPip".equals(call.a)) {
                    // Below API 26 the platform has no picture-in-picture, so the error text names
                    // the API level. Otherwise it reports the device.
                    if (!activity.isPipSupported()) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            reply.c("PIP", "Picture-in-picture requires API 26+", null);
                        } else {
                            reply.c("PIP", "Picture-in-picture is unavailable on this device", null);
                        }
                        break;
                    }
                    Number w = (Number) call.a("width");
                    Number h = (Number) call.a("height");
                    Boolean playing = (Boolean) call.a("playing");
                    Boolean skip = (Boolean) call.a("seekActionsEnabled");
                    // A missing playing or seek flag keeps the activity's previous value.
                    activity.isPlaying = playing != null ? playing : activity.isPlaying;
                    activity.showSkipActions = skip != null ? skip : activity.showSkipActions;
                    // Missing dimensions default to 16:9. Math.max keeps each side at least 1, so
                    // width 0 with height 9 becomes 1:9.
                    activity.aspectWidth = Math.max(1, w != null ? w.intValue() : 16);
                    activity.aspectHeight = Math.max(1, h != null ? h.intValue() : 9);
                    boolean entered = false;
                    try {
                        // An exception from entry counts as not entered rather than failing the
                        // call.
                        entered = activity.enterPictureInPictureMode(activity.buildPipParams().build());
                    } catch (Exception entryException) {
                        entered = false;
                    }
                    // Already being in picture-in-picture counts as success even if this entry was
                    // refused.
                    if (entered || activity.isInPictureInPictureMode()) {
                        reply.a(null);
                    } else {
                        reply.c("PIP", "Picture-in-picture was not accepted", null);
                    }
                } else if ("setAutoPip".equals(call.a)) {
                    // Stores the PiP state and refreshes the activity's PiP params when supported.
                    try {
                        Boolean enabled = (Boolean) call.a("enabled");
                        Number aw = (Number) call.a("width");
                        Number ah = (Number) call.a("height");
                        Boolean autoPlaying = (Boolean) call.a("playing");
                        Boolean autoSkip = (Boolean) call.a("seekActionsEnabled");
                        // Auto-entry is on only when enabled is true and picture-in-picture is
                        // supported. A null value turns it off.
                        activity.autoEnterPip = enabled != null && enabled && activity.isPipSupported();
                        // Unlike the flags, a missing width or height resets to 16 or 9 instead of
                        // keeping the previous value.
                        activity.aspectWidth = Math.max(1, aw != null ? aw.intValue() : 16);
                        activity.aspectHeight = Math.max(1, ah != null ? ah.intValue() : 9);
                        activity.isPlaying = autoPlaying != null ? autoPlaying : activity.isPlaying;
                        activity.showSkipActions =
                            autoSkip != null ? autoSkip : activity.showSkipActions;
                        if (activity.isPipSupported()) {
                            try {
                                // A failure to apply the params is ignored, and the call still
                                // replies with success.
                                activity.setPictureInPictureParams(activity.buildPipParams().build());
                            } catch (Exception paramsException) {
                            }
                        }
                        reply.a(null);
                    } catch (Exception exception) {
                        // Wrong argument types raise ClassCastException inside this try and come
                        // back as a "PIP" error.
                        String message = exception.getMessage();
                        reply.c("PIP", message, null);
                    }
                } else {
                    reply.b();
                }
                break;
        }
    }
}
