// Stand-in for Flutter's platform-view registry: factories by view type; the host asks for a view.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;

public class PlatformViewRegistryImpl {
    public final HashMap<String, PlatformViewFactory> viewFactories = new HashMap<>();

    /** What the engine does when Dart creates a view of this type. */
    public PlatformView createView(Context context, String viewTypeId, int viewId, Object args) {
        PlatformViewFactory factory = viewFactories.get(viewTypeId);
        if (factory == null) throw new IllegalStateException("No factory for view type " + viewTypeId);
        return factory.create(context, viewId, args);
    }
}
