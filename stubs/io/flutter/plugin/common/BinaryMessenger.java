// Stand-in for Flutter's BinaryMessenger: messages pass as objects, no byte codec is involved.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers (or, with null, removes) the handler of a channel. */
    void setMessageHandler(String channel, Object handler);

    /** Sends a message from the platform to Dart. */
    void send(String channel, String kind, String name, Object value);
}
