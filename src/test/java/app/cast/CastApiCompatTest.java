/*
 * Checks under Robolectric that each CastApiCompat wrapper leaves its platform object in the state
 * it asks for. The discovery channel must get its id, low importance and a hidden badge, and a
 * TextView must get uniform auto-size bounds. A view must get autofill importance and a tooltip. A
 * second test requires StyleableAttrs.attrIds to be in non-decreasing order.
 */
package app.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.attrs.StyleableAttrs;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import s3.p;

@RunWith(RobolectricTestRunner.class)
public class CastApiCompatTest {
    @Test
    public void wrappersMakeTheirPlatformCalls() {
        NotificationChannel channel = CastApiCompat.createDiscoveryChannel("Casting");
        assertEquals("cast_media_notification", channel.getId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        CastApiCompat.hideBadge(channel);
        assertFalse(channel.canShowBadge());

        Context context = RuntimeEnvironment.getApplication();
        TextView text = new TextView(context);
        // The last argument, 2, is never read back; only the auto-size type and the 10 to 40
        // bounds are asserted.
        CastApiCompat.setAutoSizeUniform(text, 10, 40, 2);
        assertEquals(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, text.getAutoSizeTextType());
        assertEquals(10, text.getAutoSizeMinTextSize());
        assertEquals(40, text.getAutoSizeMaxTextSize());

        // The p view only serves as a target; the two wrappers below are judged by the View
        // getters alone.
        p view = new p(context);
        CastApiCompat.markImportantForAutofill(view);
        CastApiCompat.setTooltip("Cast", view);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.getImportantForAutofill());
        assertEquals("Cast", view.getTooltipText());
    }

    @Test
    public void styleableIdsAreInAscendingOrder() {
        // Sorting a clone leaves the shared static array untouched, so the comparison is between
        // the sorted copy and the array as it actually stands.
        int[] sorted = StyleableAttrs.attrIds.clone();
        Arrays.sort(sorted);
        assertArrayEquals(sorted, StyleableAttrs.attrIds);
    }
}
