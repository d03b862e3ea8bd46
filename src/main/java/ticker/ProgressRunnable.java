package ticker;

import androidx.media3.common.C;
import androidx.media3.common.Player;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import player.bridge.NativePlayerView;

/**
 * Posts the view's "progress" event (position and duration, an unknown duration as 0) and runs
 * again every 500 ms until release removes it from the view's handler.
 */
public final class ProgressRunnable implements Runnable {
    public final int kind;
    public final NativePlayerView view;

    public ProgressRunnable(int kind, NativePlayerView view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        Player player = this.view.player;
        long durationMs = player.getDuration() == C.TIME_UNSET ? 0L : player.getDuration();
        this.view.postEvent("progress", MapsKt.mapOf(new Pair[]{new Pair("positionMs", player.getCurrentPosition()), new Pair("durationMs", durationMs)}));
        this.view.handler.postDelayed(this, 500L);
    }
}
