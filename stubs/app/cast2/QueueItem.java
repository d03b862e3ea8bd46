// Stand-in for the Cast SDK's media queue item (not served): the fields validateRequest checks.
package app.cast2;

import com.google.android.gms.cast.MediaInfo;

public class QueueItem {
    public MediaInfo media;
    public double startTime;
    public double playbackDuration;
    public double preloadTime;
}
