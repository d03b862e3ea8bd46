// Stand-in for the engine's plug-in registry: add attaches the plug-in to the engine once.
package io.flutter.embedding.engine.plugins;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
        if (plugins.contains(plugin)) return;
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }
}
