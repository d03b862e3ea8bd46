/*
 * Runnable that performs one small action chosen by kind, casting target and payload to whatever
 * types that kind expects. Callers post instances to a handler or executor. The Cast code uses
 * kind 28 to answer discoverDevices and kind 29 as the Cast start timeout, while other kinds
 * finish a job, forward media player updates or swap a surface. A target or payload of the wrong
 * type for its kind fails with ClassCastException when run.
 */
package app.cast;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.view.Surface;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import androidx.mediarouter.media.MediaRouter;

import com.obletro.lumiere.MainActivity;

import e0.B_2;
import e0.w_2;

import app.profile.r_2;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import o0.Q_2;

import v0.k_2;

/** Runnable that performs one of several small deferred actions, chosen by {@code kind}. */
public final class DeferredTask implements Runnable {
    /**
     * There are cases for 0 to 9, 28 and 29. Any other value runs the Typeface case in default.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * The constructor takes target, kind, payload, which differs from the field order. A swapped
     * argument shows up only when run casts it.
     */
    public DeferredTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: { // reports the end of casting with an error message
                MainActivity activity = (MainActivity) target;
                String message = (String) payload;
                MethodChannel channel = activity.nativeCastMethodChannel;
                // With no channel attached, the castEnded event is dropped silently.
                if (channel != null) {
                    channel.invokeMethod("castEnded", MapsKt.mapOf(new Pair("error", message)), null);
                }
                break;
            }
            case 1: {
                Runnable action = (Runnable) target;
                U1.i_2 completion = (U1.i_2) payload;
                // The completion call sits in finally, so it runs even when the action throws, and
                // the exception then still propagates.
                try {
                    action.run();
                } finally {
                    completion.a();
                }
                break;
            }
            case 2: {
                JobService service = (JobInfoSchedulerService) target;
                JobParameters parameters = (JobParameters) payload;
                // Passing false as wantsReschedule tells the scheduler that this job is done and
                // should not be retried.
                service.jobFinished(parameters, false);
                break;
            }
            case 3: {
                m3.g_2 entry = (m3.g_2) target;
                m3.f_2 attempt = (m3.f_2) payload;
                attempt.b.run();
                entry.f = attempt;
                entry.e.run();
                break;
            }
            case 4: {
                C3.e_2 registry = (C3.e_2) target;
                m3.g_2 entry = (m3.g_2) payload;
                synchronized (registry) {
                    // The copy of q is taken before entry is added. The loop below therefore calls
                    // e on the entries already in q, while entry gets e once above, or twice if it
                    // was already in q.
                    HashSet snapshot = new HashSet<>((HashSet) registry.q);
                    ((HashSet) registry.r).remove(entry);
                    ((HashSet) registry.q).add(entry);
                    m3.f_2 attempt = entry.f;
                    r_2 handle;
                    // A key is removed from s only when entry.f is set, its a() key is non-null,
                    // and either its handle a is null or that handle's k() is false. A null f
                    // removes nothing.
                    if (attempt == null || (handle = attempt.a) == null || !((m3.e_2) handle.n).k()) {
                        m3.f_2 current = entry.f;
                        if ((current != null ? current.a() : null) != null) {
                            HashMap byKey = (HashMap) registry.s;
                            m3.f_2 latest = entry.f;
                            byKey.remove(latest != null ? latest.a() : null);
                        }
                    }
                    registry.e(entry);
                    for (m3.g_2 other : (HashSet<m3.g_2>) snapshot) {
                        registry.e(other);
                    }
                }
                break;
            }
            case 5:
                ((a0.d_2) target).accept(payload);
                break;
            case 6:
                ((Q_2) target).D((w0.y_2) payload);
                break;
            case 7: { // stores the new video size and notifies listeners
                g0.i_2 listener = (g0.i_2) target;
                VideoSize videoSize = (VideoSize) payload;
                B_2 player = listener.b.m;
                // The size is stored on the player before EVENT_VIDEO_SIZE_CHANGED is sent, so
                // listeners that read it during the event see the new value.
                player.X_3 = videoSize;
                player.l.sendEvent(Player.EVENT_VIDEO_SIZE_CHANGED, new w_2(videoSize));
                break;
            }
            case 8: {
                g0.i_2 listener = (g0.i_2) target;
                DecoderCounters counters = (DecoderCounters) payload;
                // Acquires and releases the counters' monitor.
                synchronized (counters) {}
                f0.e_2 analytics = listener.b.m.r;
                AnalyticsListener.EventTime eventTime = analytics.E((MediaSource.MediaPeriodId) analytics.d.e);
                analytics.H(eventTime, AnalyticsListener.EVENT_VIDEO_DISABLED, new B0.a_2(eventTime, counters, 16));
                break;
            }
            case 9: { // swaps in a surface for the new texture and releases the old ones
                k_2 surfaceHolder = (k_2) target;
                SurfaceTexture texture = (SurfaceTexture) payload;
                SurfaceTexture oldSurfaceTexture = surfaceHolder.s;
                Surface oldSurface = surfaceHolder.t;
                // The new surface is stored and sent to every listener before the old texture and
                // surface are released, so listeners move off the old surface first. Null old
                // values are skipped.
                Surface newSurface = new Surface(texture);
                surfaceHolder.s = texture;
                surfaceHolder.t = newSurface;
                for (e0.y_2 listener : (CopyOnWriteArrayList<e0.y_2>) surfaceHolder.m) {
                    listener.m.I(newSurface);
                }
                if (oldSurfaceTexture != null) oldSurfaceTexture.release();
                if (oldSurface != null) oldSurface.release();
                break;
            }
            case 28: { // replies to discoverDevices with the Cast routes found so far
                MainActivity activity = (MainActivity) target;
                ArrayList<Object> routes = new ArrayList<>();
                // Each route becomes one map with routeId, routeName and routeDescription. With no
                // routes the reply is an empty list.
                for (MediaRouter.RouteInfo route : activity.getCastRoutes()) {
                    routes.add(MapsKt.mapOf(new Pair("routeId", route.getId()), new Pair("routeName", route.getName()),
                            new Pair("routeDescription", route.getDescription())));
                }
                ((MethodChannel.Result) payload).success(routes);
                break;
            }
            case 29: { // fails a Cast start that is still pending 20 s after its route was selected
                MainActivity activity = (MainActivity) target;
                // The comparison is by reference. If castRequest now holds a different request,
                // even an equal one, or null, this timeout does nothing.
                if (activity.castRequest == payload) {
                    activity.reportCastError("TIMEOUT", "Cast session did not start in time");
                }
                break;
            }
            default:
                ((Q0.f_2) target).f((Typeface) payload);
                break;
        }
    }
}
