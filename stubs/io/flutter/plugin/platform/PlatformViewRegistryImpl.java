// Stand-in for Flutter's platform-view registry: factories by view type; the host asks for a view
// and disposes it by id, as the engine does when Dart creates or disposes one.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;

public class PlatformViewRegistryImpl {
    public final HashMap<String, PlatformViewFactory> viewFactories = new HashMap<>();
    private final HashMap<Integer, PlatformView> views = new HashMap<>();

    /** What the engine does when Dart creates a view of this type. */
    public PlatformView createView(Context context, String viewTypeId, int viewId, Object args) {
        PlatformViewFactory factory = viewFactories.get(viewTypeId);
        if (factory == null) throw new IllegalStateException("No factory for view type " + viewTypeId);
        PlatformView view = factory.create(context, viewId, args);
        views.put(viewId, view);
        return view;
    }

    /** What the engine does when Dart disposes the view with this id (an unknown id is ignored). */
    public void disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view != null) view.dispose();
    }
}
