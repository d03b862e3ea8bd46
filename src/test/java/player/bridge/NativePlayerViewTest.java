/*
 * Drives a NativePlayerView end to end under Robolectric. setUp builds MainActivity, creates
 * player view 1 through the engine's platform view registry and listens on its event channel.
 * Tests send method calls through DartExecutor and read replies and events back from
 * dart.received, while run advances the main looper until a named event arrives. Generated WAV
 * tones give the player real media, and direct calls to the player listener or to the static check
 * inject tracks, HDR formats and errors without media.
 */
package player.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.Display;

import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

import com.google.common.collect.ImmutableList;
import com.obletro.lumiere.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerViewTest {
    private MainActivity activity;
    private FlutterEngine engine;
    private DartExecutor dart;
    /**
     * Created with id 1, so its channels are sublime/player/1 and sublime/player/1/events.
     */
    private NativePlayerView view;

    @Before
    public void setUp() {
        // Robolectric's display reports no HDR capabilities at all (null); a real one reports its list
        hdrTypes();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.getFlutterEngine();
        dart = engine.getDartExecutor();
        // The id passed here is what ties this view to the channel names the helpers use.
        view = (NativePlayerView) engine.getPlatformViewRegistry().createView(activity, "sublime/player", 1, null);
        // Listens on view 1's event channel before any test runs, since the event helpers read
        // what arrives there.
        dart.listen("sublime/player/1/events", null);
    }

    @After
    public void tearDown() {
        // job17 disposes the view itself, so a second dispose is skipped once the player reports
        // it is released.
        if (!view.player.isReleased()) view.dispose();
    }

    /**
     * Fixed luminance values; with no types the display reports an empty HDR list, and HDR10 turns
     * display HDR on.
     */
    private static void hdrTypes(int... types) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0f, types);
    }

    /** A mono 16-bit 8 kHz WAV tone of the given length, as a file:// URI. */
    private static String wav(int ms) throws Exception {
        // 8 samples per ms at 2 bytes each, so wav(500) writes 4000 samples in 8000 bytes after a
        // 44-byte header.
        int samples = 8 * ms, bytes = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The fmt chunk says PCM, one channel, 8000 Hz, 16000 bytes per second (8000 × 2), block
        // align 2, 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(bytes);
        // sin(i/4) repeats about every 25 samples, near 318 Hz, with peak 8000, well inside 16-bit
        // range.
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(i / 4.0)));
        File file = File.createTempFile("tone", ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), b.array());
        return Uri.fromFile(file).toString();
    }

    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // An odd count throws ArrayIndexOutOfBoundsException on the last key; a repeated key keeps
        // its later value.
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    private DartExecutor.Message call(String method, Map<String, Object> args) {
        dart.invokeMethod("sublime/player/1", method, args);
        // The newest entry in dart.received is taken as the reply, so it must be recorded before
        // invokeMethod returns.
        return dart.received.get(dart.received.size() - 1);
    }

    private List<Map<?, ?>> events(String name) {
        List<Map<?, ?>> found = new ArrayList<>();
        for (DartExecutor.Message m : dart.received) {
            if (m.kind.equals("event") && name.equals(((Map<?, ?>) m.value).get("event"))) found.add((Map<?, ?>) m.value);
        }
        return found;
    }

    private Map<?, ?> last(String name) {
        List<Map<?, ?>> found = events(name);
        // Throws IndexOutOfBoundsException if the event never arrived, so callers wait with run
        // first.
        return found.get(found.size() - 1);
    }

    /** Runs the main looper and the player (BUILD.md fact 7) until the event arrives, or for steps * 10 ms. */
    private void run(String event, int steps) throws InterruptedException {
        // Each step advances looper time by 10 ms and sleeps 10 ms, so 3000 steps wait at most
        // about 30 s; a null event runs every step.
        for (int i = 0; i < steps && (event == null || events(event).isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        if (event != null) assertFalse(event, events(event).isEmpty());
    }

    @Test
    public void job13_pluginRegistersFactoryOnceAndViewsGetOwnChannels() {
        // The factory must already be registered after activity setup, and adding PlayerPlugin
        // again must keep that same factory.
        PlatformViewFactory factory = engine.getPlatformViewRegistry().viewFactories.get("sublime/player");
        assertTrue(factory instanceof ChannelCodecHolder);
        engine.getPlugins().add(new PlayerPlugin());
        assertSame(factory, engine.getPlatformViewRegistry().viewFactories.get("sublime/player"));
        assertSame(view.layout, view.getView());
        // A second view gets its own channel pair, and disposing it must leave view 1's channels
        // in place.
        NativePlayerView second = (NativePlayerView) engine.getPlatformViewRegistry().createView(activity, "sublime/player", 2, null);
        assertTrue(dart.hasHandler("sublime/player/2") && dart.hasHandler("sublime/player/2/events"));
        second.dispose();
        assertTrue(dart.hasHandler("sublime/player/1") && dart.hasHandler("sublime/player/1/events"));
    }

    @Test
    public void job14_commandsAndClamps() throws Exception {
        // A blank url counts as missing; the error reply is the list of code, message and details.
        assertEquals(Arrays.asList("ARG", "missing url", null), call("open", args("url", "  ")).value);
        // A negative startMs is clamped, so playback starts at 0, as a negative seek below is.
        assertEquals("success", call("open", args("url", wav(1000), "startMs", -5000)).kind);
        assertEquals(0, view.player.getCurrentPosition());
        run("ready", 3000);
        call("seekTo", args("positionMs", 600));
        assertEquals(600, view.player.getCurrentPosition());
        assertEquals("success", call("seekTo", args("positionMs", -10)).kind);
        assertEquals(0, view.player.getCurrentPosition());
        call("pause", null);
        assertFalse(view.player.getPlayWhenReady());
        call("play", null);
        assertTrue(view.player.getPlayWhenReady());
        call("seekTo", args("positionMs", 600));
        call("pause", null);
        // not live: the current item is reloaded from its default position and played
        assertEquals("success", call("seekToLive", null).kind);
        assertEquals(0, view.player.getCurrentPosition());
        assertEquals(1, view.player.getMediaItemCount());
        assertTrue(view.player.getPlayWhenReady());
        assertEquals("notImplemented", call("stop", null).kind);
    }

    @Test
    public void job15_tracksAndSelection() throws Exception {
        call("open", args("url", wav(500)));
        run("ready", 3000);
        // The WAV holds a single audio track, with an id of the form audio:<group id>:<track
        // index>.
        List<?> tracks = (List<?>) last("tracks").get("tracks");
        assertEquals(1, tracks.size());
        Map<?, ?> audio = (Map<?, ?>) tracks.get(0);
        assertEquals("audio", audio.get("type"));
        assertTrue(((String) audio.get("id")).matches("audio:.*:0"));
        assertEquals(true, audio.get("selected"));
        call("setAudioTrack", args("id", audio.get("id")));
        TrackSelectionOverride override = view.player.getTrackSelectionParameters().overrides.values().asList().get(0);
        assertEquals(C.TRACK_TYPE_AUDIO, override.getType());
        assertEquals(ImmutableList.of(0), override.trackIndices);
    }

    @Test
    public void job16_eventsOfOnePlaybackAndAnError() throws Exception {
        call("open", args("url", wav(500)));
        // Waits for the 500 ms tone to complete, so the whole buffering, ready and playing
        // sequence is recorded.
        run("completed", 3000);
        assertEquals(true, events("buffering").get(0).get("buffering"));
        Map<?, ?> ready = last("ready");
        // 8000 data bytes at 16000 bytes per second give 500 ms; width is 0 because the tone has
        // no video.
        assertEquals(500L, ready.get("durationMs"));
        assertEquals(0, ready.get("width"));
        assertEquals(true, events("playing").get(0).get("playing"));
        assertEquals(false, last("playing").get("playing"));
        assertEquals(false, last("hdr").get("sourceHdr"));
        int before = events("progress").size();
        // 60 more steps (600 ms of looper time) must still add progress events.
        run(null, 60);
        assertTrue(events("progress").size() > before);
        assertEquals(500L, last("progress").get("durationMs"));
        assertTrue(last("progress").get("positionMs") instanceof Long);
        call("open", args("url", Uri.fromFile(new File("/nonexistent/missing.wav")).toString()));
        run("error", 3000);
        assertNotNull(last("error").get("message"));
    }

    @Test
    public void job17_releaseStopsProgressAndClearsChannels() throws Exception {
        call("open", args("url", wav(500)));
        run(null, 60);
        // Once media is open, the progress runnable is queued; dispose must unqueue it, release
        // the player, drop both handlers and null the sink.
        assertTrue(view.handler.hasCallbacks(view.progressRunnable));
        view.dispose();
        assertTrue(view.player.isReleased());
        assertFalse(dart.hasHandler("sublime/player/1") || dart.hasHandler("sublime/player/1/events"));
        assertNull(view.eventSink);
        assertFalse(view.handler.hasCallbacks(view.progressRunnable));
    }

    /**
     * Feeds a single track group with this format straight to check, bypassing the player, and
     * returns the reported sourceHdr.
     */
    private boolean sourceHdr(String trackMime, ColorInfo colorInfo, String codecs) {
        Format format = new Format.Builder().setSampleMimeType(trackMime).setColorInfo(colorInfo).setCodecs(codecs).build();
        Tracks.Group group = new Tracks.Group(new TrackGroup(format), false, new int[] {C.FORMAT_HANDLED}, new boolean[] {false});
        NativePlayerView.check(view, new Tracks(ImmutableList.of(group)));
        shadowOf(Looper.getMainLooper()).idle();
        Map<?, ?> hdr = last("hdr");
        // The combined hdr flag must be true only when both source and display are HDR.
        assertEquals(hdr.get("sourceHdr") == Boolean.TRUE && hdr.get("displayHdr") == Boolean.TRUE, hdr.get("hdr"));
        return (Boolean) hdr.get("sourceHdr");
    }

    @Test
    public void hdrRuleOfCheck() {
        ColorInfo pq = new ColorInfo.Builder().setColorTransfer(C.COLOR_TRANSFER_ST2084).build();
        // BT.2020 with an SDR transfer is not HDR alone; adding HDR static info makes it HDR.
        ColorInfo bt2020 = new ColorInfo.Builder().setColorSpace(C.COLOR_SPACE_BT2020).setColorTransfer(C.COLOR_TRANSFER_SDR).build();
        ColorInfo bt2020Static = bt2020.buildUpon().setHdrStaticInfo(new byte[25]).build();
        assertTrue(sourceHdr(MimeTypes.VIDEO_H265, pq, null));
        assertFalse(sourceHdr(MimeTypes.VIDEO_H265, bt2020, null));
        assertTrue(sourceHdr(MimeTypes.VIDEO_H265, bt2020Static, null));
        // A Dolby Vision MIME type counts with no color info, as does this codecs string on an
        // H.265 track.
        assertTrue(sourceHdr(MimeTypes.VIDEO_DOLBY_VISION, null, null));
        assertTrue(sourceHdr(MimeTypes.VIDEO_H265, null, "DVH1.05.06"));
        assertFalse(sourceHdr(MimeTypes.AUDIO_AAC, pq, null));
        // Until the display reports HDR10, the combined hdr flag stayed false in every case above.
        hdrTypes(Display.HdrCapabilities.HDR_TYPE_HDR10);
        assertTrue(sourceHdr(MimeTypes.VIDEO_H265, pq, null));
        assertEquals(true, last("hdr").get("hdr"));
    }

    @Test
    public void errorCodeNamesWhenMessageIsNull() throws Exception {
        // Every public ERROR_CODE_ constant plus two extra codes; each null message must become
        // getErrorCodeName(code).
        List<Integer> codes = new ArrayList<>(Arrays.asList(1000005, -101));
        for (Field field : PlaybackException.class.getFields()) {
            if (field.getName().startsWith("ERROR_CODE_")) codes.add(field.getInt(null));
        }
        for (int code : codes) {
            view.playerListener.onPlayerError(new PlaybackException(null, null, code));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(PlaybackException.getErrorCodeName(code), last("error").get("message"));
        }
        // A non-null message is passed on unchanged, with no code name substituted.
        view.playerListener.onPlayerError(new PlaybackException("", null, 2005));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", last("error").get("message"));
    }

    @Test
    public void subtitleAndAudioIdsSelectTheirGroupsOnePerType() {
        Format text = new Format.Builder().setSampleMimeType(MimeTypes.TEXT_VTT).build();
        TrackGroup texts = new TrackGroup("t", text, text.buildUpon().setLanguage("fr").build());
        TrackGroup audios = new TrackGroup("a", new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).build());
        // Audio group a has one selected track; text group t has two, the second selected.
        view.playerListener.onTracksChanged(new Tracks(ImmutableList.of(
                new Tracks.Group(audios, false, new int[] {C.FORMAT_HANDLED}, new boolean[] {true}),
                new Tracks.Group(texts, false, new int[] {C.FORMAT_HANDLED, C.FORMAT_HANDLED}, new boolean[] {false, true}))));
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> ids = new ArrayList<>();
        for (Object track : (List<?>) last("tracks").get("tracks")) ids.add(((Map<?, ?>) track).get("id"));
        assertEquals(Arrays.asList("audio:a:0", "subtitle:t:0", "subtitle:t:1"), ids);
        call("setSubtitleTrack", args("id", "subtitle:t:0"));
        call("setSubtitleTrack", args("id", "subtitle:t:1"));
        call("setAudioTrack", args("id", "audio:a:0"));
        call("setAudioTrack", args("id", "audio:zz:0"));
        TrackSelectionParameters parameters = view.player.getTrackSelectionParameters();
        // The second subtitle selection replaces the first (index 1), and the unknown audio id zz
        // leaves a:0 in place.
        assertEquals(2, parameters.overrides.size());
        assertEquals(ImmutableList.of(1), parameters.overrides.get(texts).trackIndices);
        assertEquals(ImmutableList.of(0), parameters.overrides.get(audios).trackIndices);
        // A null subtitle id removes the text override and disables the text track type.
        call("setSubtitleTrack", args("id", null));
        parameters = view.player.getTrackSelectionParameters();
        assertNull(parameters.overrides.get(texts));
        assertTrue(parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        // an unknown subtitle id turns text back on with no override
        call("setSubtitleTrack", args("id", "subtitle:zz:0"));
        parameters = view.player.getTrackSelectionParameters();
        assertFalse(parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) || parameters.overrides.containsKey(texts));
    }
}
