/*
 * Handles the outcome of one cast media load in a chain of fallback attempts. A failed status
 * hands control back to the activity's loadMediaWithFallback at the next index, with this status
 * message, so attempts are tried in list order. A success stores the client and a kind-0
 * CastSessionListener on the activity and answers the Dart call.
 */
package app.cast;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.obletro.lumiere.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Result of one load attempt: success keeps the client to hear when playback ends and replies with
 * the attempt that loaded; failure tries the next attempt with this one's message.
 */
public final class LoadResultListener implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
    public final NativeCastLoadAttempt attempt;
    public final MainActivity activity;
    public final RemoteMediaClient client;
    public final MethodChannel.Result result;
    public final NativeCastRequest request;
    public final ArrayList<NativeCastLoadAttempt> attempts;
    public final int index;

    public LoadResultListener(NativeCastLoadAttempt attempt, MainActivity activity, RemoteMediaClient client,
            MethodChannel.Result result, NativeCastRequest request, ArrayList<NativeCastLoadAttempt> attempts, int index) {
        this.attempt = attempt;
        this.activity = activity;
        this.client = client;
        this.result = result;
        this.request = request;
        this.attempts = attempts;
        this.index = index;
    }

    @Override
    public final void onResult(RemoteMediaClient.MediaChannelResult loadResult) {
        Status status = loadResult.getStatus();
        if (!status.isSuccess()) {
            // For example, a failure at index 0 continues with entry 1 of attempts, carrying this
            // failure's status message.
            activity.loadMediaWithFallback(client, request, result, attempts, index + 1, status.getStatusMessage());
            return;
        }
        // This runs before the new client and listener are stored, so it acts on whatever the
        // activity held from an earlier session.
        activity.removeCastListeners();
        CastSessionListener listener = new CastSessionListener(0, activity);
        activity.castSessionClient = client;
        activity.castSessionListener = listener;
        client.registerCallback(listener);
        // The reply names the attempt that actually loaded, which after failures is a later entry
        // rather than the first.
        result.success(MapsKt.mapOf(new Pair("url", attempt.url), new Pair("contentType", attempt.contentType),
                new Pair("streamType", attempt.streamType)));
    }
}
