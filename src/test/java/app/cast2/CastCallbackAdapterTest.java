/*
 * Builds a CastCallbackAdapter around a different target for each callback and checks where each
 * callback lands. A cast status bundle ends up in U_2.values, and a loaded bitmap fills a
 * BitmapRequest with status 3. Joining with TaskHandle(false) disconnects a connected session.
 * Other tests check that notifyListeners updates only kind 3 listeners and refuses to run while
 * the queue has an item. They also check that validateRequest reports each bad field with its own
 * message.
 */
package app.cast2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import app.cast.CastSessionListener;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.internal.cast.U_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import w2.SessionHolder;
import Y2.TaskHandle;
import y2.BitmapRequest;

@RunWith(RobolectricTestRunner.class)
public class CastCallbackAdapterTest {
    /**
     * The boolean under this key is sent in the status bundle and must appear in U_2.values after
     * onCastStatus.
     */
    private static final String KEY = "com.google.android.gms.cast.MAP_CAST_STATUS_CODES_TO_CAST_REASON_CODES";

    @Test
    public void callbacksReachTheirTargets() {
        Context context = RuntimeEnvironment.getApplication();
        CastContext castContext = CastContext.getSharedInstance(context);
        Bundle status = new Bundle();
        status.putBoolean(KEY, true);
        new CastCallbackAdapter(castContext).onCastStatus(status);
        assertEquals(true, U_2.values.get(KEY));

        BitmapRequest request = new BitmapRequest();
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        new CastCallbackAdapter(request).onBitmapLoaded(bitmap);
        assertSame(bitmap, request.bitmap);
        // A successful load is marked with status 3, besides keeping the exact bitmap object.
        assertEquals(3, request.status);

        // Selecting a cast-category route and idling the main looper lets the session manager
        // connect a session before the adapter sees it.
        MediaRouter.getInstance(context).addRoute("tv", "TV", null, CastContext.CATEGORY_CAST).select();
        shadowOf(Looper.getMainLooper()).idle();
        SessionHolder holder = new SessionHolder();
        holder.session = castContext.getSessionManager().getCurrentCastSession();
        assertTrue(((CastSession) holder.session).isConnected());
        // Joining with TaskHandle(false) ends the held session, which the isConnected flip shows.
        new CastCallbackAdapter(holder).onApplicationJoined(new TaskHandle(false));
        assertFalse(((CastSession) holder.session).isConnected());
    }

    @Test
    public void notifyListenersUpdatesOnlyKind3AndRefusesAQueuedItem() {
        RemoteMediaClient client = new RemoteMediaClient();
        BitmapRequest kind3 = new BitmapRequest();
        BitmapRequest other = new BitmapRequest();
        // Only the listener built with kind 3 counts an update; the kind 1 listener stays at 0.
        client.listeners.add(new CastSessionListener(3, kind3));
        client.listeners.add(new CastSessionListener(1, other));
        new CastCallbackAdapter(client).notifyListeners();
        assertEquals(1, kind3.updates);
        assertEquals(0, other.updates);

        client.queue.add("item");
        // With an item queued, notifyListeners throws IllegalStateException, and kind3 staying at
        // 1 shows it was not updated before the throw.
        assertThrows(IllegalStateException.class, () -> new CastCallbackAdapter(client).notifyListeners());
        assertEquals(1, kind3.updates);
    }

    @Test
    public void validateRequestRejectsEachBadField() {
        QueueItem item = new QueueItem();
        CastCallbackAdapter adapter = new CastCallbackAdapter(item);
        // With media unset the first check fails, and its message is matched exactly.
        assertEquals("media cannot be null.", assertThrows(IllegalArgumentException.class, adapter::validateRequest).getMessage());
        item.media = new MediaInfo.Builder("http://127.0.0.1/video.mp4").build();
        item.startTime = Double.NaN;
        // When no check fails, validateRequest returns the same item; here a NaN startTime passes
        // while -1 below is rejected.
        assertSame(item, adapter.validateRequest());
        item.startTime = -1;
        assertEquals("startTime cannot be negative or NaN.", assertThrows(IllegalArgumentException.class, adapter::validateRequest).getMessage());
        item.startTime = 0;
        item.playbackDuration = Double.NaN;
        assertEquals("playbackDuration cannot be NaN.", assertThrows(IllegalArgumentException.class, adapter::validateRequest).getMessage());
        item.playbackDuration = 10;
        item.preloadTime = Double.NaN;
        assertEquals("preloadTime cannot be negative or Nan.", assertThrows(IllegalArgumentException.class, adapter::validateRequest).getMessage());
    }
}
