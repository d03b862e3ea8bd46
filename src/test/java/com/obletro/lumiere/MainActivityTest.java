/*
 * Starts MainActivity under Robolectric and calls its method channels the way Dart would, reading
 * every reply from the DartExecutor's received list. Each test gets a fresh activity and a
 * loopback HTTP server, whose base URL feeds the cast and proxy tests. The call helper sends a
 * method and idles the main looper. The answer and cast helpers poll for the cast receiver's
 * asynchronous replies. Package-manager features and intent filters are set per test to switch
 * between TV, PiP and plain-phone behaviour. Cast tests first add routes to MediaRouter, then
 * drive castMedia and read the proxy socket the activity exposes.
 */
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

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Channel names the activity must serve; the first test checks that each one replies to an
     * unknown method.
     */
    static final String DEVICE = "com.obletro.lumiere/device";
    static final String AWAKE = "com.obletro.lumiere/screen_awake";
    static final String OPEN = "com.obletro.lumiere/open_with";
    static final String CAST = "com.obletro.lumiere/native_cast";
    static final String PIP = "com.obletro.lumiere/pip";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Holds every message the activity sends back, in order; helpers read either the last entry or
     * the first reply to a given method.
     */
    DartExecutor dart;

    HttpServer server;
    String base;

    @Before
    public void start() throws IOException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // a media server on loopback: .ts and .m3u8 files play, anything else is missing
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The index playlist lists seg1.ts and seg2.ts, and its first segment line ends in
            // CRLF followed by a blank line that the proxy test expects to survive; the master
            // playlist names index.m3u8 as its variant; any other path echoes "media " plus the
            // path.
            byte[] body = path.equals("/live/index.m3u8") ? "#EXTM3U\n#EXTINF:2,\nseg1.ts\r\n\n#EXTINF:2,\nseg2.ts\n".getBytes()
                    : path.equals("/live/master.m3u8") ? "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nindex.m3u8\n".getBytes()
                    : ("media " + path).getBytes();
            // Only .ts and .m3u8 paths outside /missing get 200; for example /movie.mp4 answers
            // 404 and /movie.m3u8 answers 200, and the body is written either way.
            exchange.sendResponseHeaders((path.endsWith(".ts") || path.endsWith(".m3u8")) && !path.startsWith("/missing") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // The activity is torn down before the server stops, and the zero delay stops the server
        // at once.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    /** Calls a method as Dart does and returns what came back last. */
    DartExecutor.Message call(String channel, String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments arrive as key, value pairs; keys must be Strings, and an odd count runs past
        // the array's end.
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        dart.invokeMethod(channel, method, arguments);
        // Replies are posted to the main looper, so idling it delivers them before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Earlier messages stay in the list, so a call that produced no reply returns an older
        // one; null only when nothing has arrived yet.
        return dart.received.isEmpty() ? null : dart.received.get(dart.received.size() - 1);
    }

    void feature(String name, boolean on) {
        // The activity reads features on each call, so toggling one changes the next reply without
        // restarting.
        shadowOf(activity.getPackageManager()).setSystemFeature(name, on);
    }

    @Test
    public void startAnswersOnEveryChannelAndRegistersThePlayer() {
        for (String channel : new String[] {DEVICE, AWAKE, OPEN, CAST, PIP}) {
            DartExecutor.Message reply = call(channel, "noSuchMethod");
            assertEquals(channel, reply.channel);
            assertEquals("notImplemented", reply.kind);
        }
        // The player's platform view factory must be registered under this id once startup
        // completes.
        assertTrue(activity.getFlutterEngine().getPlatformViewRegistry().viewFactories.containsKey("sublime/player"));
    }

    @Test
    public void tvQueryFollowsLeanbackOrTelevisionFeature() {
        assertEquals(false, call(DEVICE, "isAndroidTv").value);
        feature("android.software.leanback", true);
        assertEquals(true, call(DEVICE, "isAndroidTv").value);
        // Turning leanback off first shows that the television feature alone is enough.
        feature("android.software.leanback", false);
        feature(PackageManager.FEATURE_TELEVISION, true);
        assertEquals(true, call(DEVICE, "isAndroidTv").value);
    }

    boolean keepsScreenOn() {
        // Tests the FLAG_KEEP_SCREEN_ON bit in the window's current flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void screenAwakeChangesTheFlagOnlyOnTv() {
        DartExecutor.Message reply = call(AWAKE, "setPlaybackScreenAwake", "enabled", true);
        assertEquals("success", reply.kind);
        assertNull(reply.value);
        // Off TV the call still succeeds with a null value but leaves the flag alone.
        assertFalse(keepsScreenOn());
        feature("android.software.leanback", true);
        call(AWAKE, "setPlaybackScreenAwake", "enabled", true);
        assertTrue(keepsScreenOn());
        // a missing or non-Boolean value counts as false
        call(AWAKE, "setPlaybackScreenAwake", "enabled", "yes");
        assertFalse(keepsScreenOn());
    }

    /**
     * Registers an activity for the package with a VIEW filter on the http scheme, DEFAULT and
     * BROWSABLE categories, and the given MIME types; with no types the filter has only the
     * scheme.
     */
    void app(String packageName, String... types) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        try {
            for (String type : types) filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // A bad type here is an error in the test itself, so it fails the test outright.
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
        // A title of only spaces falls back to "Open with".
        assertEquals("Open with", shadowOf(activity).getNextStartedActivity().getCharSequenceExtra(Intent.EXTRA_TITLE));
        DartExecutor.Message reply = call(OPEN, "openStreamUrlChooser", "url", " ");
        // Errors come back as code, message and details; a blank url fails with ARG and starts no
        // activity.
        assertEquals(Arrays.asList("ARG", "missing url", null), reply.value);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void enterPipEntersWithReducedRatioWhereSupported() {
        // Without the PiP feature enterPip fails with code PIP.
        assertEquals("PIP", ((List<?>) call(PIP, "enterPip").value).get(0));
        feature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        DartExecutor.Message reply = call(PIP, "enterPip", "width", 1920, "height", 1080, "playing", true, "seekActionsEnabled", false);
        assertEquals("success", reply.kind);
        assertTrue(activity.isInPictureInPictureMode());
        PictureInPictureParams params = activity.buildPipParams().build();
        // 1920 by 1080 share the factor 120, which reduces them to 16:9.
        assertEquals(new Rational(16, 9), params.getAspectRatio());
        assertEquals(1, params.getActions().size());
        // Playing with seek actions off leaves a single action, titled Pause while playing.
        assertEquals("Pause", params.getActions().get(0).getTitle());
        // a missing flag keeps the previous value
        call(PIP, "enterPip", "width", 4, "height", 3);
        // showSkipActions stays false from the previous call because this one omits the flag.
        assertFalse(activity.showSkipActions);
        feature("android.software.leanback", true);
        // Leanback makes enterPip fail with PIP even though the PiP feature is on.
        assertEquals("PIP", ((List<?>) call(PIP, "enterPip").value).get(0));
    }

    @Test
    public void pipRatioIsReducedAndClamped() {
        int[][] sizes = {{16, 9}, {1920, 1080}, {4000, 1000}, {100, 1000}, {0, 0}, {-5, 9}};
        // Traced: 1920 by 1080 reduces to 16:9; 4000 by 1000 is 4.0, above 2.39, so it clamps to
        // 239:100; 100 by 1000 is 0.1, below 1/2.39, so it becomes 100:239; 0 by 0 gives 1:1; and
        // -5 by 9 falls below the lower bound, so it also becomes 100:239.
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
        // The stored flag also carries into the params as auto-enter enabled.
        assertTrue(activity.buildPipParams().build().isAutoEnterEnabled());
        // Simulating the user leaving puts the activity into PiP because auto-entry is on.
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        DartExecutor.Message change = dart.received.get(dart.received.size() - 1);
        // The mode change reaches Dart as pipModeChanged with value true on the PIP channel.
        assertEquals(PIP + " invokeMethod pipModeChanged true", change.toString());
    }

    @Test
    public void autoPipResetsSizeButKeepsFlagsAndReportsBadArguments() {
        call(PIP, "setAutoPip", "enabled", true, "width", 4, "height", 3, "playing", true);
        // without PiP support auto-entry stays off
        assertFalse(activity.autoEnterPip);
        // A null enabled resets the size to the 16:9 default but keeps isPlaying from the earlier
        // call.
        call(PIP, "setAutoPip", "enabled", null);
        assertEquals(16, activity.aspectWidth);
        assertEquals(9, activity.aspectHeight);
        assertTrue(activity.isPlaying);
        // A non-Boolean enabled, unlike null, is rejected with code PIP.
        assertEquals("PIP", ((List<?>) call(PIP, "setAutoPip", "enabled", "yes").value).get(0));
    }

    @Test
    public void pipRemoteActionsReachDart() throws Exception {
        // With playing set and default flags, the params carry three actions: rewind, play/pause
        // and forward.
        activity.isPlaying = true;
        List<String> names = new ArrayList<>();
        for (android.app.RemoteAction action : activity.buildPipParams().build().getActions()) {
            // Sending each action's PendingIntent and idling delivers a pipAction call whose value
            // names the action.
            action.getActionIntent().send();
            shadowOf(Looper.getMainLooper()).idle();
            DartExecutor.Message message = dart.received.get(dart.received.size() - 1);
            assertEquals(PIP, message.channel);
            names.add(message.name + ":" + message.value);
        }
        assertEquals(Arrays.asList("pipAction:rewind", "pipAction:playPause", "pipAction:forward"), names);
    }

    MediaRouter.RouteInfo route(String id) {
        // Adds a cast-category route named Living Room with description TV; the returned route
        // lets tests set startError or silent.
        return MediaRouter.getInstance(activity).addRoute(id, "Living Room", "TV", CastContext.CATEGORY_CAST);
    }

    /** Lets the main looper and the receiver's threads run until Dart got an answer to the method. */
    DartExecutor.Message answer(String method, long fakeStepMs) throws InterruptedException {
        // Up to 1500 rounds, each advancing the looper by fakeStepMs and sleeping 10 ms of real
        // time so the receiver's threads progress, which is about 15 s of real time at most.
        for (int i = 0; i < 1500; i++) {
            for (DartExecutor.Message message : dart.received) {
                // Only a reply counts; messages of kind invokeMethod are calls the activity made
                // to Dart, not answers.
                if (message.name.equals(method) && !message.kind.equals("invokeMethod")) return message;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fakeStepMs));
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }

    DartExecutor.Message cast(Object... keyValues) throws InterruptedException {
        // Clearing first stops answer from picking up an older castMedia reply.
        dart.received.clear();
        call(CAST, "castMedia", keyValues);
        return answer("castMedia", 10);
    }

    @Test
    public void discoveryRepliesAfterTheClampedWaitWithCastRoutes() {
        route("r1");
        MediaRouter.getInstance(activity).addRoute("speaker", "Speaker", null, "other");
        // A 20000 ms request is clamped to 8000 ms: nothing has arrived at 7999 ms and the reply
        // comes at 8000 ms.
        call(CAST, "discoverDevices", "timeoutMs", 20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999));
        assertTrue(dart.received.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        DartExecutor.Message reply = dart.received.get(dart.received.size() - 1);
        // The Speaker route is left out because its category is not the cast one.
        assertEquals("[{routeId=r1, routeName=Living Room, routeDescription=TV}]", reply.value.toString());
        dart.received.clear();
        call(CAST, "discoverDevices", "timeoutMs", 250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A 250 ms request is answered within 1000 ms of looper time.
        assertEquals("discoverDevices", dart.received.get(0).name);
    }

    @Test
    public void castMediaFindsTheRouteByNameAndLoadsTheFirstAttemptThatPlays() throws Exception {
        route("r1");
        // The id "gone" matches no route, so the route is found by its trimmed name; the .mp4 URL
        // gets 404 from the test server, so the .m3u8 attempt with application/x-mpegURL is the
        // first that plays.
        DartExecutor.Message reply = cast("routeId", "gone", "routeName", " Living Room ", "streamUrl", base + "/movie.mp4");
        assertEquals("{url=" + base + "/movie.m3u8, contentType=application/x-mpegURL, streamType=BUFFERED}", reply.value.toString());
    }

    @Test
    public void castMediaReportsEachFailure() throws Exception {
        // Without a streamUrl the request fails with ARG before any route is needed.
        assertEquals("ARG", ((List<?>) cast("routeId", "r1").value).get(0));
        route("r1");
        List<?> load = (List<?>) cast("routeId", "r1", "streamUrl", base + "/missing/a.mp4", "contentType", "video/mp4").value;
        assertEquals("LOAD", load.get(0));
        String m = base + "/missing/a.m3u8 (";
        assertEquals(base + "/missing/a.mp4 (video/mp4, BUFFERED)\n" + base + "/missing/a.mp4 (video/*, BUFFERED)\n"
                + m + "application/x-mpegURL, BUFFERED)\n" + m + "application/vnd.apple.mpegurl, BUFFERED)\n"
                + m + "application/x-mpegurl, BUFFERED)\n" + m + "audio/x-mpegurl, BUFFERED)\n" + m + "video/*, BUFFERED)", load.get(2));
        route("r2").startError = 15;
        // A route that fails to start reports START with the error code in the message.
        assertEquals(Arrays.asList("START", "Cast session failed to start (15)", null), cast("routeId", "r2", "streamUrl", base + "/a.ts").value);
        route("r3").silent = true;
        call(CAST, "castMedia", "routeId", "r3", "streamUrl", base + "/a.ts");
        // While the silent route's first cast is still pending, a second castMedia is refused at
        // once with BUSY.
        assertEquals("BUSY", ((List<?>) call(CAST, "castMedia", "routeId", "r3", "streamUrl", base + "/a.ts").value).get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // After 20 s of looper time the pending cast ends with TIMEOUT.
        assertEquals("TIMEOUT", ((List<?>) dart.received.get(dart.received.size() - 1).value).get(0));
        dart.received.clear();
        call(CAST, "castMedia", "routeId", "nowhere", "streamUrl", base + "/a.ts");
        // The larger step lets the route lookup's waits pass in fewer rounds before ROUTE comes
        // back.
        assertEquals(Arrays.asList("ROUTE", "Cast route not found", null), answer("castMedia", 500).value);
    }

    @Test
    public void liveCastGoesThroughTheProxyWhichServesOnlyListedSegments() throws Exception {
        route("r1");
        DartExecutor.Message reply = cast("routeId", "r1", "streamUrl", base + "/live/index.m3u8", "streamType", "LIVE");
        // the receiver cannot reach the proxy's LAN address, so the direct URL is what loaded
        assertEquals("{url=" + base + "/live/index.m3u8, contentType=application/x-mpegURL, streamType=LIVE}", reply.value.toString());
        // The proxy listens on loopback at the port of the socket the activity exposes, under the
        // /sublime-cast prefix.
        String proxy = "http://127.0.0.1:" + activity.getProxySocket().getLocalPort() + "/sublime-cast";
        String[] playlist = fetch(proxy + "/live.m3u8").split("\n");
        assertEquals("#EXTINF:2,", playlist[1]);
        // The relative seg1.ts is resolved against the playlist URL and rewritten to the proxy's
        // seg path, URL-encoded; the CRLF is gone because endsWith matches.
        assertTrue(playlist[2].endsWith("/sublime-cast/seg?u=" + android.net.Uri.encode(base + "/live/seg1.ts")));
        // The blank line after the first segment is kept.
        assertEquals("", playlist[3]);
        assertEquals("media /live/seg1.ts", fetch(proxy + "/seg?u=" + android.net.Uri.encode(base + "/live/seg1.ts")));
        try {
            // seg9.ts is not in the playlist, so the proxy refuses it and the connection raises
            // IOException.
            fetch(proxy + "/seg?u=" + android.net.Uri.encode(base + "/live/seg9.ts"));
            throw new AssertionError("an unlisted segment was proxied");
        } catch (IOException expected) {
        }
        assertEquals("success", call(CAST, "stopCasting").kind);
        // Stopping the cast closes the proxy and clears its socket.
        assertNull(activity.getProxySocket());
        // a master playlist's variant is served as a playlist, so its relative segments go through the proxy too
        cast("routeId", "r1", "streamUrl", base + "/live/master.m3u8", "streamType", "LIVE");
        proxy = "http://127.0.0.1:" + activity.getProxySocket().getLocalPort() + "/sublime-cast";
        String variant = fetch(proxy + "/live.m3u8").split("\n")[2];
        assertTrue(variant.endsWith("/sublime-cast/live.m3u8?u=" + android.net.Uri.encode(base + "/live/index.m3u8")));
        // Fetching the variant through the proxy must rewrite its segments just as for a direct
        // playlist.
        playlist = fetch(proxy + variant.substring(variant.indexOf("/live.m3u8"))).split("\n");
        assertTrue(playlist[2].endsWith("/sublime-cast/seg?u=" + android.net.Uri.encode(base + "/live/seg1.ts")));
    }

    static String fetch(String url) throws IOException {
        // Reads the whole body as UTF-8; an error status makes openStream throw IOException.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void castControlsDriveTheReceiverOrReportNoClient() throws Exception {
        for (String method : new String[] {"playPause", "seekBy", "seekTo"}) {
            // Before any session exists, each control answers MEDIA_CLIENT.
            assertEquals("MEDIA_CLIENT", ((List<?>) call(CAST, method).value).get(0));
        }
        route("r1");
        cast("routeId", "r1", "streamUrl", base + "/a.ts");
        RemoteMediaClient client = activity.castSessionClient;
        // The reply is the playing state after the toggle: false on the first call after loading,
        // true on the second.
        assertEquals(false, call(CAST, "playPause").value);
        call(CAST, "seekTo", "positionMs", 5000);
        call(CAST, "seekBy", "deltaMs", -2000);
        // 5000 plus -2000 gives 3000.
        assertEquals(3000, client.getApproximateStreamPosition());
        call(CAST, "seekBy", "deltaMs", -7000);
        // 3000 minus 7000 would be -4000, so the position clamps at 0.
        assertEquals(0, client.getApproximateStreamPosition());
        assertEquals(true, call(CAST, "playPause").value);
        assertEquals("success", call(CAST, "stopCasting").kind);
        // stopCasting ends the session as well as replying with success.
        assertNull(CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession());
    }

    @Test
    public void receiverEndOrFailureReachesDartAsCastEnded() throws Exception {
        route("r1");
        cast("routeId", "r1", "streamUrl", base + "/a.ts");
        activity.castSessionClient.finishPlayback("decoder failed");
        shadowOf(Looper.getMainLooper()).idle();
        // A finished playback with an error reaches Dart as castEnded with that error in the map.
        assertEquals(CAST + " invokeMethod castEnded {error=decoder failed}", dart.received.get(dart.received.size() - 1).toString());
        activity.castSessionClient.finishPlayback(null);
        shadowOf(Looper.getMainLooper()).idle();
        // Without an error the map still carries the key, with a null value.
        assertEquals(CAST + " invokeMethod castEnded {error=null}", dart.received.get(dart.received.size() - 1).toString());
    }
}
