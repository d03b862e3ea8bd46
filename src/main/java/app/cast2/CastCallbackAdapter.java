/*
 * Routes several unrelated callbacks through one object whose untyped target is cast to a
 * different type in each method. Each instance must be paired with the target type its callback
 * expects, or the cast throws ClassCastException. The no-argument constructor leaves target null,
 * and every method then dereferences it, so target must be set before any callback runs.
 */
package app.cast2;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.internal.cast.U_2;

import app.cast.CastSessionListener;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import w2.SessionHolder;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import Y2.TaskHandle;
import Y2.TaskListener;
import Y2.ValueListener;
import y2.BitmapCallback;
import y2.BitmapRequest;
import C3.ThrowHelper;

import java.util.Iterator;

public final class CastCallbackAdapter implements ValueListener, TaskListener, BitmapCallback {
    public Object target;

    public CastCallbackAdapter(Object target) {
        this.target = target;
    }

    @Override
    public void onCastStatus(Object obj) {
        ((CastContext) this.target).getClass();
        U_2.i("com.google.android.gms.cast.MAP_CAST_STATUS_CODES_TO_CAST_REASON_CODES", (Bundle) obj);
    }

    public void notifyListeners() {
        // Any element in the queue is unexpected at this point.
        Iterator queueIterator = ((RemoteMediaClient) this.target).queue.iterator();
        if (queueIterator.hasNext()) {
            throw ThrowHelper.unexpectedElement(queueIterator);
        }
        Iterator it = ((RemoteMediaClient) this.target).listeners.iterator();
        while (it.hasNext()) {
            CastSessionListener listener = (CastSessionListener) it.next();
            // Only listeners whose kind is 3 get updated; every other value is skipped.
            switch (listener.kind) {
                case 3:
                    ((BitmapRequest) listener.callback).update();
                    break;
            }
        }
    }

    /**
     * The checks run in order, so the first failing field decides the message. startTime may be
     * NaN but not negative, while preloadTime must be neither. For example, startTime NaN with
     * playbackDuration 10.0 and preloadTime 0.0 passes, but preloadTime NaN throws.
     */
    public QueueItem validateRequest() {
        QueueItem item = (QueueItem) this.target;
        if (item.media == null) {
            throw new IllegalArgumentException("media cannot be null.");
        } else if (!Double.isNaN(item.startTime) && item.startTime < 0.0d) {
            throw new IllegalArgumentException("startTime cannot be negative or NaN.");
        } else if (Double.isNaN(item.playbackDuration)) {
            throw new IllegalArgumentException("playbackDuration cannot be NaN.");
        } else if (Double.isNaN(item.preloadTime) || item.preloadTime < 0.0d) {
            throw new IllegalArgumentException("preloadTime cannot be negative or Nan.");
        } else {
            return item;
        }
    }

    public CastCallbackAdapter() {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        ((BitmapRequest) this.target).onResult(bitmap, 3);
    }

    @Override
    public void onApplicationJoined(TaskHandle task) {
        ((CastSession) ((SessionHolder) this.target).session).handleApplicationResult(task, "joinApplication");
    }
}
