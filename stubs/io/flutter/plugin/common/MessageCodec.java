// Stand-in for Flutter's MessageCodec: the stand-in messenger passes objects, so nothing is encoded.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
