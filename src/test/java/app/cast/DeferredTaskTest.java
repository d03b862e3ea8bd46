/*
 * Runs DeferredTask with one target and payload per kind number, then checks the effect each kind
 * leaves on its target. Kind 2 finishes a job service without asking for a reschedule. Kinds 5 and
 * 6 and the unlisted number 42 hand the payload to a single-method callback. Kind 1 still runs its
 * completion when its action throws. Kinds 3 and 4 update an entry and a registry, kinds 7 and 8
 * reach a player's listeners, and kind 9 swaps surfaces. The entry helper at the end builds
 * entries with a chosen key and activity for the kind 3 and 4 test.
 */
package app.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import app.profile.r_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

/** DeferredTask's library kinds 1 to 9 and its default, each on its callers' stand-in types. */
@RunWith(RobolectricTestRunner.class)
public class DeferredTaskTest {
    @Test
    public void forwardsPayloadToTargetByKind() {
        JobInfoSchedulerService service = new JobInfoSchedulerService();
        // The payload is null because kind 2 needs only the service; the shadow then shows the job
        // finished with reschedule set to false.
        new DeferredTask(service, 2, null).run();
        ShadowJobService job = Shadow.extract(service);
        assertTrue(job.getIsJobFinished());
        assertFalse(job.getIsRescheduleNeeded());

        List<Object> got = new ArrayList<>();
        w0.y_2 value = new w0.y_2();
        // Casting got::add to each single-method type records whatever payload the kind forwards;
        // 42 takes the default branch, which still delivers its payload, so the list ends with all
        // three values in call order.
        new DeferredTask((a0.d_2) got::add, 5, "accepted").run();
        new DeferredTask((o0.Q_2) got::add, 6, value).run();
        new DeferredTask((Q0.f_2) got::add, 42, Typeface.MONOSPACE).run();
        assertEquals(Arrays.asList("accepted", value, Typeface.MONOSPACE), got);
    }

    @Test
    public void kind1RunsCompletionEvenWhenActionThrows() {
        // A one-element array lets the lambda below bump a counter it captures.
        int[] completions = {0};
        Runnable failing = () -> {
            throw new IllegalStateException("action failed");
        };
        // The action's exception escapes run, yet the counter reads 1 afterwards, so the
        // completion ran exactly once despite the failure.
        assertThrows(IllegalStateException.class, () -> new DeferredTask(failing, 1, (U1.i_2) () -> completions[0]++).run());
        assertEquals(1, completions[0]);
    }

    @Test
    public void kind3StoresAttemptBetweenItsActionsAndKind4DropsKeysOfInactiveHandles() {
        m3.g_2 entry = new m3.g_2();
        // The attempt comes from a throwaway entry built by the helper, so the test's own entry
        // starts without it in f.
        m3.f_2 attempt = entry("key", true).f;
        List<Boolean> stored = new ArrayList<>();
        // Each callback records whether entry.f already holds the attempt when it runs; false then
        // true means kind 3 stores the attempt after the first callback and before the second.
        attempt.b = () -> stored.add(entry.f == attempt);
        entry.e = () -> stored.add(entry.f == attempt);
        new DeferredTask(entry, 3, attempt).run();
        assertEquals(List.of(false, true), stored);

        List<m3.g_2> processed = new ArrayList<>();
        C3.e_2 registry = new C3.e_2() {
            @Override
            public void e(m3.g_2 processedEntry) {
                processed.add(processedEntry);
            }
        };
        // This entry's attempt reports itself inactive, so kind 4 should treat its key differently
        // from the active one.
        m3.g_2 inactive = entry("inactive", false);
        registry.r.add(entry);
        registry.s.put("key", 1);
        registry.s.put("inactive", 2);
        new DeferredTask(registry, 4, entry).run();
        new DeferredTask(registry, 4, inactive).run();
        // Both runs add their entry to q whatever its activity.
        assertEquals(Set.of(entry, inactive), registry.q);
        // entry was seeded in r before the runs and is gone afterwards.
        assertTrue(registry.r.isEmpty());
        // Only the inactive handle's key leaves s; "key" stays because its handle reports active.
        assertEquals(Map.of("key", 1), registry.s);
        // each run processes its entry, then the entries already done before it
        assertEquals(Arrays.asList(entry, inactive, entry), processed);
    }

    @Test
    public void kinds7And8ReportVideoSizeAndDisabledThroughThePlayer() {
        e0.B_2 player = new e0.B_2();
        // A ListenerSet on the main looper with a no-op flush event is all the player needs; the
        // assertion right after run shows the size change arrives without idling the looper.
        player.l = new ListenerSet<>(Looper.getMainLooper(), Clock.DEFAULT, (listener, flags) -> { });
        List<Object> seen = new ArrayList<>();
        player.l.add(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                seen.add(videoSize);
            }
        });
        g0.i_2 dispatcher = new g0.i_2();
        // Kind 7 and kind 8 reach the player only through dispatcher.b.m, so both links must be
        // set.
        dispatcher.b = new e0.y_2();
        dispatcher.b.m = player;
        VideoSize size = new VideoSize(1280, 720);
        new DeferredTask(dispatcher, 7, size).run();
        // Kind 7 both stores the size on the player and notifies its listeners with that same
        // object.
        assertSame(size, player.X_3);
        assertEquals(List.of(size), seen);

        MediaSource.MediaPeriodId period = new MediaSource.MediaPeriodId(new Object());
        AnalyticsListener.EventTime time = new AnalyticsListener.EventTime(0, Timeline.EMPTY, 0, period, 0, Timeline.EMPTY, 0, period, 0, 0);
        seen.clear();
        // Overriding E and H records the period id kind 8 turns into an EventTime, and the time
        // and flag it then reports.
        player.r = new f0.e_2() {
            @Override
            public AnalyticsListener.EventTime E(MediaSource.MediaPeriodId periodId) {
                seen.add(periodId);
                return time;
            }

            @Override
            public void H(AnalyticsListener.EventTime eventTime, int eventFlag, ListenerSet.Event<AnalyticsListener> event) {
                seen.add(eventTime);
                seen.add(eventFlag);
            }
        };
        // Kind 8 uses this period, so the expected trace is the period, the EventTime built from
        // it, then EVENT_VIDEO_DISABLED.
        player.r.d.e = period;
        new DeferredTask(dispatcher, 8, new DecoderCounters()).run();
        assertEquals(Arrays.asList(period, time, AnalyticsListener.EVENT_VIDEO_DISABLED), seen);
    }

    @Test
    public void kind9AnnouncesNewSurfaceAndReleasesOldOnesOnlyWhenPresent() {
        v0.k_2 holder = new v0.k_2();
        e0.y_2 listener = new e0.y_2();
        listener.m = new e0.B_2();
        holder.m.add(listener);
        List<SurfaceTexture> released = new ArrayList<>();
        // The subclass logs release calls so the test can tell which textures kind 9 releases.
        SurfaceTexture first = new SurfaceTexture(0) {
            @Override
            public void release() {
                released.add(this);
                super.release();
            }
        };
        // On the first run there is nothing to release yet; the holder keeps the texture in s,
        // wraps it in a new Surface in t, and hands that surface to the listener's player.
        new DeferredTask(holder, 9, first).run();
        Surface firstSurface = holder.t;
        assertSame(first, holder.s);
        assertSame(firstSurface, listener.m.videoSurface);

        SurfaceTexture second = new SurfaceTexture(1);
        // A second texture replaces both fields, invalidates the old Surface and releases the
        // first texture once; the second texture is not released by the run.
        new DeferredTask(holder, 9, second).run();
        assertSame(second, holder.s);
        assertSame(holder.t, listener.m.videoSurface);
        assertNotSame(firstSurface, holder.t);
        assertFalse(firstSurface.isValid());
        assertEquals(List.of(first), released);
        // The holder still owns these two, so the test frees them itself.
        holder.t.release();
        second.release();
    }

    /**
     * Builds an m3.g_2 whose attempt answers a() with key and whose r_2 reports active through its
     * n callback; the kind 4 checks depend on both values.
     */
    private static m3.g_2 entry(Object key, boolean active) {
        m3.f_2 attempt = new m3.f_2() {
            @Override
            public Object a() {
                return key;
            }
        };
        attempt.a = new r_2();
        attempt.a.n = (m3.e_2) () -> active;
        m3.g_2 entry = new m3.g_2();
        entry.f = attempt;
        return entry;
    }
}
