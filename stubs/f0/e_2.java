// Stand-in for media3's analytics collector internals (not public): d.e is the playing media period,
// E makes an event time for a period, H sends an event with its flag.
package f0;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;

public abstract class e_2 {
    public final Tracker d = new Tracker();

    public abstract AnalyticsListener.EventTime E(MediaSource.MediaPeriodId periodId);

    public abstract void H(AnalyticsListener.EventTime eventTime, int eventFlag, ListenerSet.Event<AnalyticsListener> event);

    public static final class Tracker {
        public Object e;
    }
}
