package dispatch;

import io.flutter.plugin.common.EventChannel;

import java.util.LinkedHashMap;
import java.util.Map;

import player.bridge.NativePlayerView;

/**
 * Sends one event to the view's event sink, if any, as a single map: the event's name under "event"
 * followed by the entries of its data.
 */
public final class EventRunnable implements Runnable {
    public final NativePlayerView view;
    public final Map data;
    public final String name;
    public final int kind;

    public EventRunnable(NativePlayerView view, Map data, String name, int kind) {
        this.view = view;
        this.data = data;
        this.name = name;
        this.kind = kind;
    }

    @Override
    public final void run() {
        EventChannel.EventSink sink = this.view.eventSink;
        if (sink == null) {
            return;
        }
        LinkedHashMap event = new LinkedHashMap();
        event.put("event", this.name);
        event.putAll(this.data);
        sink.success(event);
    }
}
