// Stand-in for a media3 surface holder's internals (not public): texture s, surface t, listeners m.
package v0;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.CopyOnWriteArrayList;

public class k_2 {
    public SurfaceTexture s;
    public Surface t;
    public final CopyOnWriteArrayList<e0.y_2> m = new CopyOnWriteArrayList<>();
}
