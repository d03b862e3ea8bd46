package player.bridge;

import channels.BinaryMessenger;
import channels.StandardMessageCodec;

import runtime.Intrinsics;

/**
 * Pairs a messenger with the shared standard codec instance. It holds no other state.
 */
public final class ChannelCodecHolder {

    public final BinaryMessenger messenger;
    public final StandardMessageCodec codec;

    public ChannelCodecHolder(BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        StandardMessageCodec codec = StandardMessageCodec.INSTANCE;
        this.codec = codec;
        this.messenger = messenger;
    }
}
