/*
 * Routes Flutter platform-channel calls to a MainActivity, and the kind given at construction
 * picks which group of method names one handler answers: TV detection, keeping the screen on
 * during TV playback, opening a stream URL chooser, Cast control, or picture-in-picture. Arguments
 * are read by name from the call, and missing or blank strings mostly fall back to defaults.
 * Failures go back as error replies with short codes such as ARG, BUSY, CAST, CONTROL or PIP.
 * Starting a cast is asynchronous: the reply is handed to the route lookup callbacks, and
 * activity.castResult, which CastRouteCallback sets, marks a start in flight so that a second
 * castMedia gets BUSY.
 */
package app.cast;

import android.os.Build;
import android.view.WindowManager;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.obletro.lumiere.MainActivity;

import app.bridge.DelegatingAdapter;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Platform-channel handler backed by {@link MainActivity}; {@code kind} selects which group of
 * calls it answers.
 */
public final class CastMethodHandler implements MethodChannel.MethodCallHandler {
    /**
     * Group selector, fixed for the handler's life. 0, 1, 2 and 3 each take one group of methods,
     * and every other value falls through to the picture-in-picture methods.
     */
    public final int kind;
    /**
     * State read or written here lives on this activity: castResult, the PiP aspect and flags, and
     * the main handler. Handlers of different kinds built on the same activity therefore share it.
     */
    public final MainActivity activity;

    public CastMethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Each branch answers a name it does not know with notImplemented, so a method sent to the
     * handler of another kind is rejected rather than run.
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result reply) {
        switch (kind) {
            case 0:
                if ("isAndroidTv".equals(call.method)) {
                    reply.success(activity.isTelevision());
                } else {
                    reply.notImplemented();
                }
                break;
            case 1:
                if ("setPlaybackScreenAwake".equals(call.method)) {
                    // Boolean.TRUE.equals makes a missing or null enabled argument count as false,
                    // which clears the keep-screen-on flag.
                    boolean enabled = Boolean.TRUE.equals(call.argument("enabled"));
                    // On a device that is not a television the window flags are left alone, yet
                    // the call still succeeds with a null result.
                    if (activity.isTelevision()) {
                        if (enabled) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    reply.success(null);
                } else {
                    reply.notImplemented();
                }
                break;
            case 2:
                if ("openStreamUrlChooser".equals(call.method)) {
                    String url = (String) call.argument("url");
                    String title = (String) call.argument("title");
                    // A blank title is treated like a missing one, so it gets the
                    // default.
                    if (title != null && StringsKt.isBlank(title)) title = null;
                    // Example: a title of "  " is nulled by the blank check above and then becomes
                    // "Open with", while a title of "Movie" is kept as given.
                    if (title == null) title = "Open with";
                    // The url check comes after the title defaulting. A null or blank url replies
                    // ARG, and the break skips the chooser, so only that one reply is sent.
                    if (url == null || StringsKt.isBlank(url)) {
                        reply.error("ARG", "missing url", null);
                        break;
                    }
                    try {
                        activity.showVideoChooser(url, title);
                        reply.success(null);
                    } catch (Exception exception) {
                        // Any exception from showVideoChooser becomes an OPEN error. Its message
                        // may be null and is passed on as it is.
                        String message = exception.getMessage();
                        reply.error("OPEN", message, null);
                    }
                } else {
                    reply.notImplemented();
                }
                break;
            case 3: {
                // Cast group. Each handled case ends with return, and for castMedia the reply may
                // be answered later by the lookup callbacks.
                String method = call.method;
                // Every handled method below returns, so the trailing reply.notImplemented() is reached only
                // for a null or unknown method.
                if (method != null) {
                    switch (method) {
                        case "castMedia": {
                            String routeId = (String) call.argument("routeId");
                            // Blank values count as absent. routeId and streamUrl have
                            // no default; title, contentType and streamType do.
                            if (routeId == null || StringsKt.isBlank(routeId)) routeId = null;
                            String streamUrl = (String) call.argument("streamUrl");
                            if (streamUrl == null || StringsKt.isBlank(streamUrl)) streamUrl = null;
                            String title = (String) call.argument("title");
                            if (title != null && StringsKt.isBlank(title)) title = null;
                            if (title == null) {
                                title = "SublimeTV";
                            }
                            String contentType = (String) call.argument("contentType");
                            if (contentType != null && StringsKt.isBlank(contentType)) contentType = null;
                            if (contentType == null) {
                                contentType = "video/*";
                            }
                            String streamType = (String) call.argument("streamType");
                            if (streamType != null && StringsKt.isBlank(streamType)) streamType = null;
                            if (streamType == null) {
                                streamType = "BUFFERED";
                            }
                            // The required values are checked only after all defaults are applied.
                            // Missing either one gives the same ARG error, and no lookup starts.
                            if (routeId == null || streamUrl == null) {
                                reply.error("ARG", "Missing Cast route or stream URL", null);
                                return;
                            }
                            // routeName, routeDescription and posterUrl are passed unchanged and
                            // may be null or blank, unlike the values checked above.
                            NativeCastRequest request = new NativeCastRequest(
                                    routeId,
                                    (String) call.argument("routeName"),
                                    (String) call.argument("routeDescription"),
                                    streamUrl,
                                    title,
                                    (String) call.argument("posterUrl"),
                                    contentType,
                                    streamType
                            );
                            // A non-null castResult means an earlier start still holds its reply.
                            // This check runs before discovery or listener setup begins, so this
                            // call just fails with BUSY.
                            if (activity.castResult != null) {
                                reply.error("BUSY", "Another Cast request is already starting", null);
                                return;
                            }
                            try {
                                activity.startRouteDiscovery();
                                // The labeled block lets a failing getCastContext skip only the
                                // listener registration. The route lookup below still runs, with
                                // the reply handed to CastRouteCallback and CastRouteTimeout.
                                registerListener:
                                if (activity.sessionManagerListener == null) {
                                    CastContext castContext;
                                    try {
                                        castContext = activity.getCastContext();
                                    } catch (Exception contextException) {
                                        // Without a Cast context the listener is skipped; the route lookup still runs.
                                        break registerListener;
                                    }
                                    DelegatingAdapter callback = new DelegatingAdapter(activity);
                                    // The listener is stored on the activity before it is added to
                                    // the session manager, so the null check above finds it on the
                                    // next cast.
                                    activity.sessionManagerListener = callback;
                                    castContext.getSessionManager().addSessionManagerListener(callback, CastSession.class);
                                }
                                // The route lookup keeps retrying until 7 s from now.
                                activity.findRouteWithRetry(
                                    request,
                                    System.currentTimeMillis() + 7000,
                                    new CastRouteCallback(activity, request, reply),
                                    new CastRouteTimeout(reply, 6, activity)
                                );
                            } catch (Exception exception) {
                                // Any exception from discovery, listener setup or starting the
                                // lookup calls clearCastSession before the CAST error reply. A
                                // null message is replaced by "Cast failed".
                                activity.clearCastSession();
                                String message = exception.getMessage();
                                reply.error("CAST", message != null ? message : "Cast failed", null);
                            }
                            // Returning rather than breaking keeps control from reaching the
                            // trailing notImplemented, which would answer the same reply a second
                            // time.
                            return;
                        }
                        case "discoverDevices": {
                            Number rawTimeout = (Number) call.argument("timeoutMs");
                            // intValue truncates a fractional or long timeout, so 2500.9 becomes
                            // 2500. A missing timeoutMs gives 4000.
                            int timeoutMs = rawTimeout != null ? rawTimeout.intValue() : 4000;
                            try {
                                MediaRouter router = MediaRouter.getInstance(activity);
                                // An earlier discovery callback is removed first. A failure to
                                // remove it is ignored so that the restart below still happens.
                                MediaRouterCallbackImpl existing = activity.routeDiscoveryCallback;
                                if (existing != null) {
                                    try {
                                        router.removeCallback(existing);
                                    } catch (Exception ignored) {
                                    }
                                }
                                activity.routeDiscoveryCallback = null;
                                // Worked example for the delay below: timeoutMs 500 waits 1000 ms,
                                // 4000 waits 4000 ms and 20000 waits 8000 ms before DeferredTask
                                // kind 28 replies with the routes known then.
                                activity.startRouteDiscovery();
                                // Restarts discovery and schedules the reply after the timeout, clamped to 1-8 s.
                                activity.mainHandler.postDelayed(
                                    new DeferredTask(activity, 28, reply),
                                    RangesKt.coerceIn(timeoutMs, 1000, 8000)
                                );
                            } catch (Exception error) {
                                String message = error.getMessage();
                                // If MediaRouter.getInstance or the restart throws, no delayed
                                // reply is scheduled, and this CAST_DISCOVERY error is the only
                                // answer.
                                reply.error("CAST_DISCOVERY", message != null ? message : "Cast discovery failed", null);
                            }
                            return;
                        }
                        case "stopCasting":
                            // The reply goes to stopCastSession, and this case sends nothing
                            // itself.
                            activity.stopCastSession(reply);
                            return;
                        case "playPause":
                            // Toggles playback; the reply is the new playing state.
                            try {
                                CastContext castContext = activity.getCastContext();
                                // A missing session and a session without a media client both end
                                // in the same MEDIA_CLIENT error below.
                                CastSession session = castContext.getSessionManager().getCurrentCastSession();
                                RemoteMediaClient client;
                                if (session != null) {
                                    client = session.getRemoteMediaClient();
                                } else {
                                    client = null;
                                }
                                if (client == null) {
                                    reply.error("MEDIA_CLIENT", "Cast media client is unavailable", null);
                                    return;
                                }
                                // The two branches differ only in the call (pause or play) and the
                                // Boolean sent back.
                                if (client.isPlaying()) {
                                    client.pause();
                                    reply.success(Boolean.FALSE);
                                    return;
                                }
                                client.play();
                                reply.success(Boolean.TRUE);
                            } catch (Exception error) {
                                String message = error.getMessage();
                                // Errors from getCastContext, the session lookup, or the play and
                                // pause calls all reply CONTROL.
                                reply.error("CONTROL", message != null ? message : "Cast control failed", null);
                            }
                            return;
                        case "seekBy": {
                            Number delta = (Number) call.argument("deltaMs");
                            // A missing deltaMs gives 0, which seeks to the current approximate
                            // position.
                            long deltaMs = delta != null ? delta.longValue() : 0L;
                            try {
                                CastContext castContext = activity.getCastContext();
                                CastSession session = castContext.getSessionManager().getCurrentCastSession();
                                RemoteMediaClient client;
                                if (session != null) {
                                    client = session.getRemoteMediaClient();
                                } else {
                                    client = null;
                                }
                                if (client == null) {
                                    reply.error("MEDIA_CLIENT", "Cast media client is unavailable", null);
                                    return;
                                }
                                // Only the low end is clamped: position 5000 with deltaMs -8000
                                // gives -3000, which becomes 0. A delta past the end is passed on
                                // unclamped.
                                long position = Math.max(0L, client.getApproximateStreamPosition() + deltaMs);
                                // seekCast answers the reply, and this case does not.
                                activity.seekCast(position, reply);
                            } catch (Exception error) {
                                String message = error.getMessage();
                                reply.error("CONTROL", message != null ? message : "Cast seek failed", null);
                            }
                            return;
                        }
                        case "seekTo": {
                            // Absolute seek; a missing position seeks to 0.
                            Number position = (Number) call.argument("positionMs");
                            // Unlike seekBy, this case has no try block and no media-client check,
                            // so a missing session is left to seekCast.
                            activity.seekCast(position != null ? position.longValue() : 0L, reply);
                            return;
                        }
                        default:
                            break;
                    }
                }
                reply.notImplemented();
                break;
            }
            default:
                if ("enterPip".equals(call.method)) {
                    // Without PiP support the error text depends on the SDK: below API 26 (O) it
                    // names the required level, and otherwise it blames the device.
                    if (!activity.isPipSupported()) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            reply.error("PIP", "Picture-in-picture requires API 26+", null);
                        } else {
                            reply.error("PIP", "Picture-in-picture is unavailable on this device", null);
                        }
                        break;
                    }
                    Number w = (Number) call.argument("width");
                    Number h = (Number) call.argument("height");
                    Boolean playing = (Boolean) call.argument("playing");
                    Boolean skip = (Boolean) call.argument("seekActionsEnabled");
                    // A missing playing or seekActionsEnabled keeps the activity's previous value,
                    // while a missing width or height resets the aspect to 16 by 9.
                    activity.isPlaying = playing != null ? playing : activity.isPlaying;
                    activity.showSkipActions = skip != null ? skip : activity.showSkipActions;
                    // Math.max keeps both aspect parts at least 1, so a width of 0 or -4 becomes 1
                    // and the aspect put into the PiP params never has a zero part.
                    activity.aspectWidth = Math.max(1, w != null ? w.intValue() : 16);
                    activity.aspectHeight = Math.max(1, h != null ? h.intValue() : 9);
                    boolean entered = false;
                    try {
                        // An exception while building the params or entering PiP counts as not
                        // entered.
                        entered = activity.enterPictureInPictureMode(activity.buildPipParams().build());
                    } catch (Exception entryException) {
                        entered = false;
                    }
                    // The call also succeeds when the activity is already in PiP, even if this
                    // entry attempt returned false or threw.
                    if (entered || activity.isInPictureInPictureMode()) {
                        reply.success(null);
                    } else {
                        reply.error("PIP", "Picture-in-picture was not accepted", null);
                    }
                } else if ("setAutoPip".equals(call.method)) {
                    // Stores the PiP state and refreshes the activity's PiP params when supported.
                    try {
                        Boolean enabled = (Boolean) call.argument("enabled");
                        Number aw = (Number) call.argument("width");
                        Number ah = (Number) call.argument("height");
                        Boolean autoPlaying = (Boolean) call.argument("playing");
                        Boolean autoSkip = (Boolean) call.argument("seekActionsEnabled");
                        // Auto entry is on only when enabled is exactly true and the device
                        // supports PiP. A missing enabled turns it off.
                        activity.autoEnterPip = enabled != null && enabled && activity.isPipSupported();
                        activity.aspectWidth = Math.max(1, aw != null ? aw.intValue() : 16);
                        activity.aspectHeight = Math.max(1, ah != null ? ah.intValue() : 9);
                        activity.isPlaying = autoPlaying != null ? autoPlaying : activity.isPlaying;
                        activity.showSkipActions =
                            autoSkip != null ? autoSkip : activity.showSkipActions;
                        if (activity.isPipSupported()) {
                            // A failure to apply the refreshed params is ignored, so the call
                            // still replies success with the state already stored.
                            try {
                                activity.setPictureInPictureParams(activity.buildPipParams().build());
                            } catch (Exception paramsException) {
                            }
                        }
                        reply.success(null);
                    } catch (Exception exception) {
                        // Wrong argument types, such as a String for enabled, throw
                        // ClassCastException here and reply PIP with that exception's message.
                        String message = exception.getMessage();
                        reply.error("PIP", message, null);
                    }
                } else {
                    reply.notImplemented();
                }
                break;
        }
    }
}
