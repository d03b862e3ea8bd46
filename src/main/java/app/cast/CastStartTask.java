/*
 * Runnable that wraps one further call to findRouteWithRetry. It carries the request, the deadline
 * and both callbacks so that the lookup can be posted again.
 */
package app.cast;

import androidx.mediarouter.media.MediaRouter;

import com.obletro.lumiere.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Runs another Cast route lookup attempt for the request until the given deadline.
 */
public final class CastStartTask implements Runnable {
    public final MainActivity activity;
    public final NativeCastRequest request;
    public final long deadlineMs;
    public final Function1<MediaRouter.RouteInfo, Unit> onFound;
    public final Function0<Unit> onTimeout;

    public CastStartTask(
            MainActivity activity,
            NativeCastRequest request,
            long deadlineMs,
            Function1<MediaRouter.RouteInfo, Unit> onFound,
            Function0<Unit> onTimeout
    ) {
        this.activity = activity;
        this.request = request;
        this.deadlineMs = deadlineMs;
        this.onFound = onFound;
        this.onTimeout = onTimeout;
    }

    @Override
    public final void run() {
        // The deadline is an absolute time in milliseconds and is passed on unchanged, so
        // rerunning this task never extends the window set when the lookup began.
        activity.findRouteWithRetry(request, deadlineMs, onFound, onTimeout);
    }
}
