// Stand-in for media3's video-size-changed listener event (a lambda, not public).
package e0;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.ListenerSet;

public final class w_2 implements ListenerSet.Event<Player.Listener> {
    private final VideoSize videoSize;

    public w_2(VideoSize videoSize) {
        this.videoSize = videoSize;
    }

    @Override
    public void invoke(Player.Listener listener) {
        listener.onVideoSizeChanged(videoSize);
    }
}
