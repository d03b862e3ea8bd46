// Stand-in for a Flutter render view: its content view, its renderer and its UI-displayed listener.
package surface;

import android.view.View;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class RendererView {
    public final View contentView;
    public final Object uiListener;
    public FlutterRenderer flutterRenderer;

    public RendererView(View contentView, Object uiListener) {
        this.contentView = contentView;
        this.uiListener = uiListener;
    }
}
