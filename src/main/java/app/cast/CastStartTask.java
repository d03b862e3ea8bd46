package app.cast;

import D4.m_2;

import com.obletro.lumiere.MainActivity;

/**
 * Runs another Cast route lookup attempt for the request until the given deadline.
 */
public final class CastStartTask implements Runnable {
    public final MainActivity activity;
    public final NativeCastRequest request;
    public final long deadlineMs;
    public final CastRouteCallback callback;
    public final m_2 errorCallback;

    public CastStartTask(
            MainActivity activity,
            NativeCastRequest request,
            long deadlineMs,
            CastRouteCallback callback,
            m_2 errorCallback
    ) {
        this.activity = activity;
        this.request = request;
        this.deadlineMs = deadlineMs;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public final void run() {
        // Each retry passes the same absolute deadline, so repeated attempts share one cutoff
        // instead of extending it.
        activity.findRouteWithRetry(request, deadlineMs, callback, errorCallback);
    }
}
