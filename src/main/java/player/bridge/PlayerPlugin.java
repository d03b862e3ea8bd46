/*
 * Registers the player platform view factory, a ChannelCodecHolder built on the engine's
 * messenger, under the type "sublime/player" when the plugin attaches to a Flutter engine.
 */
package player.bridge;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistryImpl;

import java.util.HashMap;

public final class PlayerPlugin implements FlutterPlugin {
    @Override
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        PlatformViewRegistryImpl registry = binding.platformViewRegistry;
        BinaryMessenger messenger = binding.binaryMessenger;
        // Built before the duplicate check, so on a repeat attach this instance is discarded
        // unused.
        ChannelCodecHolder factory = new ChannelCodecHolder(messenger);
        HashMap<String, PlatformViewFactory> viewFactories = registry.viewFactories;
        // The view factory is registered only once per view type.
        if (viewFactories.containsKey("sublime/player")) {
            return;
        }
        // Writes straight into the registry's map instead of going through a registration method.
        viewFactories.put("sublime/player", factory);
    }

    /**
     * Does nothing, so the factory stays registered after detachment.
     */
    @Override
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    }
}
