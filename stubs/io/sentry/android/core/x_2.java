// Stand-in for the Runnable that reports the first rendered frame to the video event dispatcher's listener.
package io.sentry.android.core;

import video.VideoRenderer;

public final class x_2 implements Runnable {
    private final VideoRenderer.EventDispatcher dispatcher;
    private final Object output;
    private final long renderTimeMs;

    public x_2(VideoRenderer.EventDispatcher dispatcher, Object output, long renderTimeMs) {
        this.dispatcher = dispatcher;
        this.output = output;
        this.renderTimeMs = renderTimeMs;
    }

    @Override
    public void run() {
        dispatcher.listener.onRenderedFirstFrame(output, renderTimeMs);
    }
}
