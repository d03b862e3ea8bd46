/*
 * Builds the native player views Flutter asks for. Each create call makes a new NativePlayerView
 * for the given view id, hands it the one messenger given at construction, and does not read the
 * creation args.
 */
package player.bridge;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import kotlin.jvm.internal.Intrinsics;

/**
 * The player view factory: pairs a messenger with the shared standard codec instance. It holds no
 * other state.
 */
public final class ChannelCodecHolder extends PlatformViewFactory {

    public final BinaryMessenger messenger;
    public final StandardMessageCodec codec;

    public ChannelCodecHolder(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.codec = StandardMessageCodec.INSTANCE;
        this.messenger = messenger;
    }

    @Override
    public final PlatformView create(Context context, int id, Object args) {
        // Every view shares this messenger; the view id keeps their channel names apart.
        return new NativePlayerView(context, id, this.messenger);
    }
}
