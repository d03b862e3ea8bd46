// Stand-in for a Flutter render surface (attach to, detach from and swap its renderer).
package surface;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public interface RendererSurface {
    void onSurfaceAvailable();

    void clearSurface();

    void setRenderSurface(FlutterRenderer newRenderer);
}
