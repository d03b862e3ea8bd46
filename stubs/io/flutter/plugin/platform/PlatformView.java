// Stand-in for Flutter's PlatformView: a native view the engine would compose.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
