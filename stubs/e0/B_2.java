// Stand-in for media3's player implementation internals (not public): video size X_3, listeners l,
// analytics r; I sets the video surface.
package e0;

import android.view.Surface;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.ListenerSet;

public class B_2 {
    public VideoSize X_3;
    public ListenerSet<Player.Listener> l;
    public f0.e_2 r;
    public Surface videoSurface;

    public void I(Surface surface) {
        videoSurface = surface;
    }
}
