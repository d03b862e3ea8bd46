// Stand-in for media3's video renderer state: output surface, event dispatcher, first-frame flag, dropped counters.
package video;

import android.os.Handler;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public class VideoRenderer {
    public static class EventDispatcher {
        public final Handler handler;
        public final VideoRendererEventListener listener;

        public EventDispatcher(Handler handler, VideoRendererEventListener listener) {
            this.handler = handler;
            this.listener = listener;
        }
    }

    public Object outputSurface;
    public EventDispatcher eventDispatcher;
    public boolean firstFrameRendered;
    public int droppedInputBufferCount;
    public int droppedDecoderBufferCount;

    /**
     * Only adds to these two counters, unlike media3's renderer, which also counts consecutive and
     * total dropped frames and may report them.
     */
    public void updateDroppedCounters(int droppedInputBuffers, int droppedDecoderBuffers) {
        droppedInputBufferCount += droppedInputBuffers;
        droppedDecoderBufferCount += droppedDecoderBuffers;
    }
}
