/*
 * Replays a script of lines against the launched MainActivity and prints what comes back. Each
 * line is echoed, split into at most three words and then handled in one of two ways. It is either
 * delivered through the engine's DartExecutor as a call from the Dart side, or run as a host step
 * on Robolectric shadows, the media router, platform views, the lifecycle, picture-in-picture, the
 * cast client or the local proxy. After every line the main looper is drained, and one newly
 * started activity, if any, is printed via describe.
 */
package com.obletro.lumiere;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Display;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Starts the app and plays the Dart side from a file of calls (-Dcalls=FILE), printing every reply,
 * event and call that comes back. A line is "CHANNEL METHOD [JSON arguments]", or a host line:
 * "@feature NAME", "@app PACKAGE TYPE...|url", "@route ID NAME [| DESCRIPTION]", "@routeFails ID CODE",
 * "@routeSilent ID", "@view TYPE ID", "@disposeView ID", "@listen CHANNEL", "@wait MS", "@leave",
 * "@pipMode true|false", "@pipAction INDEX", "@castEnd [MESSAGE]", "@fetchProxy PATH", "@destroy". Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // the device's display: HDR10-capable (Robolectric's display has no HDR capabilities otherwise)
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0f, 2);
        FlutterEngine engine = activity.getFlutterEngine();
        // From here every message the app sends toward Dart is printed, prefixed with <-.
        engine.getDartExecutor().sender = message -> System.out.println("  <- " + message);
        // The script path comes from the calls system property, with example/calls.txt as the
        // default; the whole file is read before the first line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("-> " + line);
            // A limit of 3 keeps the third word whole, so JSON arguments and names may hold
            // spaces: "@route r1 Living room | TV" gives "@route", "r1" and "Living room | TV".
            String[] words = line.split("\\s+", 3);
            switch (words[0]) {
                case "@feature":
                    shadowOf(activity.getPackageManager()).setSystemFeature(words[1], true);
                    break;
                case "@app": {
                    ComponentName component = new ComponentName(words[1], words[1] + ".Main");
                    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    filter.addCategory(Intent.CATEGORY_BROWSABLE);
                    filter.addDataScheme("http");
                    filter.addDataScheme("https");
                    for (String type : words.length > 2 ? words[2].split("\\s+") : new String[0]) {
                        if (!type.equals("url")) filter.addDataType(type);
                    }
                    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
                    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
                    break;
                }
                case "@route": {
                    String[] parts = words[2].split("\\|", 2);
                    MediaRouter.getInstance(activity).addRoute(words[1], parts[0].trim(), parts.length > 1 ? parts[1].trim() : null,
                            CastContext.CATEGORY_CAST);
                    break;
                }
                case "@routeFails":
                case "@routeSilent":
                    // Every route with the given ID is changed, and an unknown ID changes none;
                    // @routeFails stores CODE as that route's start error.
                    for (MediaRouter.RouteInfo route : MediaRouter.getInstance(activity).getRoutes()) {
                        if (!route.getId().equals(words[1])) continue;
                        if (words[0].equals("@routeSilent")) route.silent = true;
                        else route.startError = Integer.parseInt(words[2]);
                    }
                    break;
                case "@view":
                    engine.getPlatformViewRegistry().createView(activity, words[1], Integer.parseInt(words[2]), null);
                    break;
                case "@disposeView":
                    engine.getPlatformViewRegistry().disposeView(Integer.parseInt(words[1]));
                    break;
                case "@listen":
                    engine.getDartExecutor().listen(words[1], null);
                    break;
                case "@wait":
                    // Each round advances the main looper's clock by 10 ms, then sleeps 10 ms of
                    // real time so other threads progress. A round takes at least 10 ms of wall
                    // clock, so "@wait 500" runs at most 50 rounds and moves the looper at most
                    // 500 ms.
                    for (long end = System.currentTimeMillis() + Long.parseLong(words[1]); System.currentTimeMillis() < end; ) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                        Thread.sleep(10);
                    }
                    break;
                case "@leave":
                    controller.userLeaving();
                    break;
                case "@pipMode":
                    activity.onPictureInPictureModeChanged(Boolean.parseBoolean(words[1]), activity.getResources().getConfiguration());
                    break;
                case "@pipAction":
                    // Fires the PendingIntent of the remote action at INDEX; an index outside the
                    // action list throws and ends the run.
                    activity.buildPipParams().build().getActions().get(Integer.parseInt(words[1])).getActionIntent().send();
                    break;
                case "@castEnd":
                    // "@castEnd " is 9 characters, so the message is the rest of the line with its
                    // spaces kept: "@castEnd load failed" passes "load failed", and a bare
                    // "@castEnd" passes null.
                    activity.castSessionClient.finishPlayback(words.length > 1 ? line.substring(9) : null);
                    break;
                case "@fetchProxy": {
                    // Any failure, from connecting to reading, is printed in place of the body, so
                    // the script goes on.
                    try (InputStream in = new URL("http://127.0.0.1:" + activity.getProxySocket().getLocalPort() + words[1]).openStream()) {
                        System.out.println("  proxy: " + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().replace("\n", "\n  proxy: "));
                    } catch (Exception e) {
                        System.out.println("  proxy: " + e);
                    }
                    break;
                }
                case "@destroy":
                    controller.pause().stop().destroy();
                    break;
                default:
                    engine.getDartExecutor().invokeMethod(words[0], words[1], words.length > 2 ? toJava(new JSONTokener(words[2]).nextValue()) : null);
            }
            // Draining the main looper here makes posted replies and events print under the line
            // that caused them.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so one started intent prints
            // per line and any others wait for later lines.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) System.out.println("  started: " + describe(started));
        }
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() + " " + intent.getExtras());
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (target != null) text.append(" target=").append(target.getDataString()).append(" ").append(target.getType());
        Object[] initial = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        if (initial != null) {
            for (Object each : initial) text.append(" initial=").append(((Intent) each).getComponent().flattenToShortString());
        }
        return text.toString();
    }

    /**
     * Converts parsed JSON depth first. Objects become HashMaps, which do not keep key order,
     * arrays become ArrayLists and JSONObject.NULL becomes null, so {"a":[1,null]} becomes {a=[1,
     * null]}.
     */
    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
