/*
 * Stateless static wrappers that each forward straight to one Android framework call, covering
 * notification channels, remote actions, color spaces, TextView text sizing and font variations,
 * tooltips and autofill. None of them keeps state, so they can be called in any order.
 */
package app.cast;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteAction;
import android.graphics.ColorSpace;
import android.graphics.drawable.Icon;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import s3.p;

public abstract class CastApiCompat {
    public static NotificationChannel createDiscoveryChannel(String channelName) {
        // Every channel gets the same fixed id, so calling this again describes the same channel
        // and only the name can differ. Low importance means its notifications make no sound.
        return new NotificationChannel(
            "cast_media_notification",
            channelName,
            NotificationManager.IMPORTANCE_LOW
        );
    }

    public static RemoteAction createRemoteAction(
        Icon icon,
        String title,
        String contentDescription,
        PendingIntent action
    ) {
        return new RemoteAction(icon, title, contentDescription, action);
    }

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void setAutoSizeUniform(TextView target, int minSize, int maxSize, int stepSize) {
        // Sizes are read as pixels, not sp. For example, minSize 24, maxSize 48 and stepSize 4 let
        // the text size range over 24, 28 and so on up to 48 px.
        target.setAutoSizeTextTypeUniformWithConfiguration(
            minSize,
            maxSize,
            stepSize,
            TypedValue.COMPLEX_UNIT_PX
        );
    }

    public static void setAutoSizePresets(TextView target, int[] presetSizes) {
        target.setAutoSizeTextTypeUniformWithPresetSizes(presetSizes, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setFontVariation(TextView target, String variation) {
        target.setFontVariationSettings(variation);
    }

    public static void setTooltip(CharSequence tooltip, View target) {
        target.setTooltipText(tooltip);
    }

    public static void markImportantForAutofill(p target) {
        target.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void noop() {
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
