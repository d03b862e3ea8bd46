// Stand-in for Flutter's FlutterRenderer: keeps the listeners told whether Flutter UI is displayed.
package io.flutter.embedding.engine.renderer;

import java.util.LinkedHashSet;
import java.util.Set;

public class FlutterRenderer {
    public final Set<Object> uiListeners = new LinkedHashSet<>();

    public void addIsDisplayingFlutterUiListener(Object listener) {
        uiListeners.add(listener);
    }

    public void removeIsDisplayingFlutterUiListener(Object listener) {
        uiListeners.remove(listener);
    }
}
