package app.cast;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.obletro.lumiere.MainActivity;

/**
 * Receiver callbacks; {@code kind} selects what {@code callback} is. Kind 0: the activity, told
 * when the receiver's playback ends (null message) or fails (its message), so Dart gets castEnded.
 */
public final class CastSessionListener extends RemoteMediaClient.Callback {
    public final int kind;
    public final Object callback;

    public CastSessionListener(int kind, Object callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onStatusUpdated() {
        if (kind != 0) return;
        MainActivity activity = (MainActivity) callback;
        RemoteMediaClient client = activity.castSessionClient;
        if (client != null && client.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE
                && client.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
            activity.mainHandler.post(new DeferredTask(activity, 0, null));
        }
    }

    @Override
    public final void onMediaError(MediaError error) {
        if (kind != 0) return;
        MainActivity activity = (MainActivity) callback;
        activity.mainHandler.post(new DeferredTask(activity, 0, error.getReason()));
    }
}
