// Stand-in for media3's analytics listener event (a lambda, not public); kind 16 is video disabled.
package B0;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class a_2 implements ListenerSet.Event<AnalyticsListener> {
    private final AnalyticsListener.EventTime eventTime;
    private final Object value;
    private final int kind;

    public a_2(AnalyticsListener.EventTime eventTime, Object value, int kind) {
        this.eventTime = eventTime;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void invoke(AnalyticsListener listener) {
        if (kind == 16) listener.onVideoDisabled(eventTime, (DecoderCounters) value);
    }
}
