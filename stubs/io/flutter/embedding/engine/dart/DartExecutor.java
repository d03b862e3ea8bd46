// Stand-in for the engine's Dart messenger: the host plays the Dart side. invokeMethod calls the
// handler registered for a channel, listen starts an event stream; every reply, event and call
// that the platform sends back is kept in received and handed to the sender, if one is set.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** One message from the platform to Dart. */
    public static final class Message {
        public final String channel;
        public final String kind;
        public final String name;
        public final Object value;

        Message(String channel, String kind, String name, Object value) {
            this.channel = channel;
            this.kind = kind;
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return channel + " " + kind + " " + name + " " + value;
        }
    }

    private final Map<String, Object> handlers = new HashMap<>();
    public final List<Message> received = new ArrayList<>();
    public Consumer<Message> sender;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public synchronized void send(String channel, String kind, String name, Object value) {
        Message message = new Message(channel, kind, name, value);
        received.add(message);
        if (sender != null) sender.accept(message);
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** Calls a method as Dart would; the reply arrives in received as success, error or notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments) {
        Object handler = handlers.get(channel);
        MethodChannel.Result reply = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                send(channel, "success", method, result);
            }

            @Override
            public void error(String code, String message, Object details) {
                List<Object> error = new ArrayList<>();
                error.add(code);
                error.add(message);
                error.add(details);
                send(channel, "error", method, error);
            }

            @Override
            public void notImplemented() {
                send(channel, "notImplemented", method, null);
            }
        };
        if (!(handler instanceof MethodChannel.MethodCallHandler)) {
            reply.notImplemented();
            return;
        }
        ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), reply);
    }

    /** Starts listening on an event channel; events arrive in received as event, error or endOfStream. */
    public void listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = (EventChannel.StreamHandler) handlers.get(channel);
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                send(channel, "event", "", event);
            }

            @Override
            public void error(String code, String message, Object details) {
                send(channel, "eventError", code, message);
            }

            @Override
            public void endOfStream() {
                send(channel, "endOfStream", "", null);
            }
        });
    }
}
