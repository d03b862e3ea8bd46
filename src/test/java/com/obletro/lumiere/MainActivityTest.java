package com.obletro.lumiere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Rational;
import android.view.WindowManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String DEVICE = "com.obletro.lumiere/device";
    static final String AWAKE = "com.obletro.lumiere/screen_awake";
    static final String OPEN = "com.obletro.lumiere/open_with";
    static final String CAST = "com.obletro.lumiere/native_cast";
    static final String PIP = "com.obletro.lumiere/pip";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    DartExecutor dart;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    /** Calls a method as Dart does and returns what came back last. */
    DartExecutor.Message call(String channel, String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        dart.invokeMethod(channel, method, arguments);
        shadowOf(Looper.getMainLooper()).idle();
        return dart.received.get(dart.received.size() - 1);
    }

    void feature(String name, boolean on) {
        shadowOf(activity.getPackageManager()).setSystemFeature(name, on);
    }

    @Test
    public void startAnswersOnEveryChannelAndRegistersThePlayer() {
        for (String channel : new String[] {DEVICE, AWAKE, OPEN, CAST, PIP}) {
            DartExecutor.Message reply = call(channel, "noSuchMethod");
            assertEquals(channel, reply.channel);
            assertEquals("notImplemented", reply.kind);
        }
        assertTrue(activity.getFlutterEngine().getPlatformViewRegistry().viewFactories.containsKey("sublime/player"));
    }

    @Test
    public void tvQueryFollowsLeanbackOrTelevisionFeature() {
        assertEquals(false, call(DEVICE, "isAndroidTv").value);
        feature("android.software.leanback", true);
        assertEquals(true, call(DEVICE, "isAndroidTv").value);
        feature("android.software.leanback", false);
        feature(PackageManager.FEATURE_TELEVISION, true);
        assertEquals(true, call(DEVICE, "isAndroidTv").value);
    }

    boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void screenAwakeChangesTheFlagOnlyOnTv() {
        DartExecutor.Message reply = call(AWAKE, "setPlaybackScreenAwake", "enabled", true);
        assertEquals("success", reply.kind);
        assertNull(reply.value);
        assertFalse(keepsScreenOn());
        feature("android.software.leanback", true);
        call(AWAKE, "setPlaybackScreenAwake", "enabled", true);
        assertTrue(keepsScreenOn());
        // a missing or non-Boolean value counts as false
        call(AWAKE, "setPlaybackScreenAwake", "enabled", "yes");
        assertFalse(keepsScreenOn());
    }

    void app(String packageName, String... types) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        try {
            for (String type : types) filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void openWithStartsAChooserOfStreamAppsThatAreNotVideoApps() {
        app("com.video", "video/*");
        app("com.both", "video/*", "application/vnd.apple.mpegurl");
        app("com.hls", "application/vnd.apple.mpegurl");
        app("com.browser");
        assertEquals("success", call(OPEN, "openStreamUrlChooser", "url", "http://tv.test/live/1.ts", "title", "Watch").kind);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Watch", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", target.getType());
        List<String> initial = new ArrayList<>();
        for (Object each : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            initial.add(((Intent) each).getComponent().getPackageName());
        }
        assertEquals(Arrays.asList("com.hls", "com.browser"), initial);

        call(OPEN, "openStreamUrlChooser", "url", "http://tv.test/a.m3u8", "title", "  ");
        assertEquals("Open with", shadowOf(activity).getNextStartedActivity().getCharSequenceExtra(Intent.EXTRA_TITLE));
        DartExecutor.Message reply = call(OPEN, "openStreamUrlChooser", "url", " ");
        assertEquals(Arrays.asList("ARG", "missing url", null), reply.value);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void enterPipEntersWithReducedRatioWhereSupported() {
        assertEquals("PIP", ((List<?>) call(PIP, "enterPip").value).get(0));
        feature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        DartExecutor.Message reply = call(PIP, "enterPip", "width", 1920, "height", 1080, "playing", true, "seekActionsEnabled", false);
        assertEquals("success", reply.kind);
        assertTrue(activity.isInPictureInPictureMode());
        PictureInPictureParams params = activity.buildPipParams().build();
        assertEquals(new Rational(16, 9), params.getAspectRatio());
        assertEquals(1, params.getActions().size());
        assertEquals("Pause", params.getActions().get(0).getTitle());
        // a missing flag keeps the previous value
        call(PIP, "enterPip", "width", 4, "height", 3);
        assertFalse(activity.showSkipActions);
        feature("android.software.leanback", true);
        assertEquals("PIP", ((List<?>) call(PIP, "enterPip").value).get(0));
    }

    @Test
    public void pipRatioIsReducedAndClamped() {
        int[][] sizes = {{16, 9}, {1920, 1080}, {4000, 1000}, {100, 1000}, {0, 0}, {-5, 9}};
        Rational[] ratios = {new Rational(16, 9), new Rational(16, 9), new Rational(239, 100), new Rational(100, 239),
                new Rational(1, 1), new Rational(100, 239)};
        for (int i = 0; i < sizes.length; i++) {
            activity.aspectWidth = sizes[i][0];
            activity.aspectHeight = sizes[i][1];
            assertEquals(ratios[i], activity.buildPipParams().build().getAspectRatio());
        }
    }

    @Test
    public void autoPipStoresStateEntersOnLeaveAndReportsModeChanges() {
        feature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertEquals("success", call(PIP, "setAutoPip", "enabled", true, "width", 4, "height", 3, "playing", true).kind);
        assertTrue(activity.autoEnterPip);
        assertTrue(activity.buildPipParams().build().isAutoEnterEnabled());
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        DartExecutor.Message change = dart.received.get(dart.received.size() - 1);
        assertEquals(PIP + " invokeMethod pipModeChanged true", change.toString());
    }

    @Test
    public void autoPipResetsSizeButKeepsFlagsAndReportsBadArguments() {
        call(PIP, "setAutoPip", "enabled", true, "width", 4, "height", 3, "playing", true);
        // without PiP support auto-entry stays off
        assertFalse(activity.autoEnterPip);
        call(PIP, "setAutoPip", "enabled", null);
        assertEquals(16, activity.aspectWidth);
        assertEquals(9, activity.aspectHeight);
        assertTrue(activity.isPlaying);
        assertEquals("PIP", ((List<?>) call(PIP, "setAutoPip", "enabled", "yes").value).get(0));
    }

    @Test
    public void pipRemoteActionsReachDart() throws Exception {
        activity.isPlaying = true;
        List<String> names = new ArrayList<>();
        for (android.app.RemoteAction action : activity.buildPipParams().build().getActions()) {
            action.getActionIntent().send();
            shadowOf(Looper.getMainLooper()).idle();
            DartExecutor.Message message = dart.received.get(dart.received.size() - 1);
            assertEquals(PIP, message.channel);
            names.add(message.name + ":" + message.value);
        }
        assertEquals(Arrays.asList("pipAction:rewind", "pipAction:playPause", "pipAction:forward"), names);
    }
}
