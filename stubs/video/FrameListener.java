// Stand-in for the video renderer's surface callbacks (a frame rendered to it, the surface gone).
package video;

public interface FrameListener {
    void onSurfaceUpdated();

    void onSurfaceDestroyed();
}
