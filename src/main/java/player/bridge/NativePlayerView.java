/*
 * Hosts an ExoPlayer inside a Flutter platform view and exposes it over a per-view method channel
 * for commands and an event channel for notifications. The constructor builds a layout with a
 * video surface under a subtitle layer and builds the player with an HTTP-capable data source. It
 * then registers the view as call and stream handler and schedules the progress runnable on a
 * main-thread handler. Commands from Dart arrive in onMethodCall, and outgoing events, such as the
 * HDR status from sendHdrStatus, go through postEvent to the main thread. release undoes the
 * constructor's registrations and frees the player.
 */
package player.bridge;

import ticker.ProgressRunnable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

import com.google.common.collect.UnmodifiableListIterator;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.ui.SubtitleView;

import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;

import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.plugin.platform.PlatformView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import dispatch.EventRunnable;

import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import androidx.media3.extractor.DefaultExtractorsFactory;

public final class NativePlayerView implements PlatformView, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    public final ExoPlayer player;
    public final FrameLayout layout;
    public final SurfaceView surfaceView;
    public final SubtitleView subtitleView;
    public final MethodChannel methodChannel;
    public final EventChannel eventChannel;
    /**
     * Set by onListen and cleared by onCancel or release, so it is null whenever no Dart listener
     * is attached.
     */
    public EventChannel.EventSink eventSink;
    /**
     * Bound to the main looper, so posted events and the progress runnable run on the UI thread.
     */
    public final Handler handler;
    /**
     * Maps a track id to a Pair of TrackGroup and Integer track index, which is how selectTrack
     * casts the entries; insertion order is kept.
     */
    public final LinkedHashMap audioTracks;
    /**
     * Same layout as audioTracks, read for text tracks by setSubtitleTrack.
     */
    public final LinkedHashMap subtitleTracks;

    /**
     * Posted once from the constructor and removed in release.
     */
    public final ProgressRunnable progressRunnable = new ProgressRunnable(21, this);
    public final PlayerListener playerListener = new PlayerListener(this);

    public NativePlayerView(Context context, int viewId, BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.surfaceView = new SurfaceView(context);
        this.subtitleView = new SubtitleView(context, null);
        FrameLayout layout = new FrameLayout(context);
        // -1 is MATCH_PARENT for both sizes; the subtitle view is added second, so the FrameLayout
        // draws it above the video.
        layout.addView(this.surfaceView, new FrameLayout.LayoutParams(-1, -1));
        layout.addView(this.subtitleView, new FrameLayout.LayoutParams(-1, -1));
        this.layout = layout;
        // The channel names embed the view id, so several player views on one messenger don't take
        // each other's calls.
        this.methodChannel = new MethodChannel(messenger, "sublime/player/" + viewId);
        this.eventChannel = new EventChannel(messenger, "sublime/player/" + viewId + "/events");
        this.handler = new Handler(Looper.getMainLooper());
        this.audioTracks = new LinkedHashMap<>();
        this.subtitleTracks = new LinkedHashMap<>();
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        httpFactory.setUserAgent("MediaPlayerApp");
        // Lets HTTP and HTTPS redirect to each other, which the HTTP data source otherwise
        // refuses.
        httpFactory.setAllowCrossProtocolRedirects(true);
        // DefaultDataSource sends network URIs to httpFactory and handles local schemes such as
        // file and content itself.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, httpFactory);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory, new DefaultExtractorsFactory());
        this.player = builder.setMediaSourceFactory(mediaSourceFactory).build();
        this.player.setVideoSurfaceView(this.surfaceView);
        this.player.addListener(this.playerListener);
        this.methodChannel.setMethodCallHandler(this);
        this.eventChannel.setStreamHandler(this);
        // The first run waits 500 ms; release removes it so it cannot reach the released player.
        this.handler.postDelayed(this.progressRunnable, 500L);
    }

    // Reports whether any video track is HDR (PQ/HLG transfer, BT.2020 with static metadata, or Dolby Vision).
    public static final void check(NativePlayerView view, Tracks tracks) {
        // Becomes true as soon as any HDR video track is seen, selected or not.
        boolean found = false;

        UnmodifiableListIterator iterator = tracks.getGroups().listIterator(0);
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");

        while (iterator.hasNext()) {
            Tracks.Group group = (Tracks.Group) iterator.next();
            if (group.getMediaTrackGroup().type == C.TRACK_TYPE_VIDEO) {
                int length = group.length;

                for (int index = 0; index < length; ++index) {
                    Format format = group.getTrackFormat(index);
                    Intrinsics.checkNotNullExpressionValue(format, "getTrackFormat(...)");
                    boolean hdrFormat = false;
                    ColorInfo colorInfo = format.colorInfo;
                    if (colorInfo != null) {
                        int transfer = colorInfo.colorTransfer;
                        // && binds tighter than ||, so a PQ or HLG transfer qualifies on its own,
                        // while BT.2020 also needs static HDR metadata. Example: BT.2020 with an
                        // SDR transfer and no hdrStaticInfo is not HDR here.
                        if (transfer == C.COLOR_TRANSFER_ST2084 || transfer == C.COLOR_TRANSFER_HLG || colorInfo.colorSpace == C.COLOR_SPACE_BT2020 && colorInfo.hdrStaticInfo != null) {
                            hdrFormat = true;
                        }
                    }

                    if (!hdrFormat) {
                        String mimeType = format.sampleMimeType;
                        String mime;
                        if (mimeType != null) {
                            // Locale.ROOT keeps the lowercase mapping independent of the device
                            // language.
                            mime = mimeType.toLowerCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(mime, "toLowerCase(...)");
                        } else {
                            mime = null;
                        }

                        String codecs = null;
                        String formatCodecs = format.codecs;
                        if (formatCodecs != null) {
                            codecs = formatCodecs.toLowerCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(codecs, "toLowerCase(...)");
                        }

                        // An empty string lets the contains checks below run without a null test.
                        if (codecs == null) {
                            codecs = "";
                        }

                        // A track that is not HDR by colour info still counts as Dolby Vision by
                        // its MIME type or a dvhe or dvh1 codec string; anything else moves on to
                        // the next track.
                        if (!Intrinsics.areEqual(mime, "video/dolby-vision") && !StringsKt.contains(codecs, "dvhe", false)
                                && !StringsKt.contains(codecs, "dvh1", false)) {
                            continue;
                        }
                    }

                    // A selected HDR track ends the scan at once; an unselected one only records
                    // found and keeps looking, so both paths end up reporting true.
                    if (group.isTrackSelected(index)) {
                        found = true;
                        view.sendHdrStatus(found);
                        return;
                    }

                    found = true;
                }
            }
        }

        // Reached when no selected HDR track was seen; reports whether an unselected one was.
        view.sendHdrStatus(found);
    }

    public final void selectTrack(String trackId, LinkedHashMap tracks) {
        // An id missing from the map leaves track selection unchanged.
        Pair track = (Pair) tracks.get(trackId);
        if (track != null) {
            ExoPlayer player = this.player;
            TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
            // The override pins one track index within its group, and setOverrideForType replaces
            // any earlier override for that group's track type.
            TrackSelectionOverride override = new TrackSelectionOverride((TrackGroup) track.getFirst(), (Integer) track.getSecond());
            builder.setOverrideForType(override);
            player.setTrackSelectionParameters(builder.build());
        }
    }

    @Override
    public final View getView() {
        return this.layout;
    }

    @Override
    public final void dispose() {
        // Flutter calls dispose when the platform view goes away, so the player is released with
        // it.
        this.release();
    }

    public final void release() {
        // The progress runnable is removed before the player is released, so it cannot run against
        // a released player.
        this.handler.removeCallbacks(this.progressRunnable);
        ExoPlayer player = this.player;
        PlayerListener listener = this.playerListener;
        player.removeListener(listener);
        player.release();
        // Unregistering both handlers stops Dart calls and subscriptions from reaching this
        // disposed view.
        this.methodChannel.setMethodCallHandler(null);
        this.eventChannel.setStreamHandler(null);
        this.eventSink = null;
    }

    public final void postEvent(String name, Map data) {
        // Delivery moves to the main looper because Flutter's EventSink must be called on the
        // platform thread.
        this.handler.post(new EventRunnable(this, data, name, 7));
    }

    public final void sendHdrStatus(boolean sourceHdr) {
        // "display" is the DisplayManager service name; a missing service counts as a non-HDR
        // display.
        Object service = this.layout.getContext().getSystemService("display");
        boolean displayHdr;
        DisplayManager manager;
        if (service instanceof DisplayManager) {
            manager = (DisplayManager) service;
        } else {
            manager = null;
        }

        if (manager != null) {
            // While attached, the surface's own display is used; before attachment it is null and
            // the default display is asked instead.
            Display display = this.surfaceView.getDisplay();
            if (display == null && (display = manager.getDisplay(Display.DEFAULT_DISPLAY)) == null) {
                displayHdr = false;
            } else {
                int[] hdrTypes = display.getHdrCapabilities().getSupportedHdrTypes();
                Intrinsics.checkNotNullExpressionValue(hdrTypes, "getSupportedHdrTypes(...)");
                // Any supported HDR type counts; an empty array means SDR only.
                displayHdr = hdrTypes.length != 0;
            }
        } else {
            displayHdr = false;
        }

        Pair sourcePair = new Pair("sourceHdr", sourceHdr);
        Pair displayPair = new Pair("displayHdr", displayHdr);
        boolean hdr;
        // hdr is true only when both sides are. Example: sourceHdr true on a display with no HDR
        // types sends sourceHdr true, displayHdr false, hdr false.
        if (sourceHdr && displayHdr) {
            hdr = true;
        } else {
            hdr = false;
        }

        // The event is named hdr and carries the three flags, keyed as above.
        this.postEvent("hdr", MapsKt.mapOf(new Pair[]{sourcePair, displayPair, new Pair("hdr", hdr)}));
    }

    @Override
    public final void onCancel(Object arguments) {
        // Later events have no sink until Dart listens again.
        this.eventSink = null;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        if (method != null) {
            // The hash picks a case and equals confirms the name, so any other name falls through
            // to notImplemented below.
            switch (method.hashCode()) {
                case -1904236847:
                    if (!method.equals("setSubtitleTrack")) {
                        break;
                    } else {
                        String trackId = (String) call.argument("id");
                        // A null id turns subtitles off: text overrides are cleared and the text
                        // track type is disabled.
                        if (trackId == null) {
                            ExoPlayer player = this.player;
                            TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
                            builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                            player.setTrackSelectionParameters(builder.build());
                        } else {
                            ExoPlayer player = this.player;
                            TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
                            // Text is re-enabled and committed before selectTrack, which builds on
                            // the player's current parameters and so keeps that change.
                            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
                            player.setTrackSelectionParameters(builder.build());
                            this.selectTrack(trackId, this.subtitleTracks);
                        }

                        // Success is returned even when the id matched no stored track.
                        result.success(null);
                        return;
                    }
                case -906224877:
                    if (!method.equals("seekTo")) {
                        break;
                    } else {
                        // A missing position seeks to 0 and a negative one is clamped. Example:
                        // -1500 becomes 0.
                        Number position = (Number) call.argument("positionMs");
                        long positionMs;
                        if (position != null) {
                            positionMs = position.longValue();
                        } else {
                            positionMs = 0L;
                        }

                        long target = positionMs >= 0L ? positionMs : 0L;
                        ExoPlayer player = this.player;
                        // Seeks within the current media item rather than switching items.
                        player.seekTo(player.getCurrentMediaItemIndex(), target);
                        result.success(null);
                        return;
                    }
                case -374964577:
                    if (!method.equals("seekToLive")) {
                        break;
                    } else {
                        ExoPlayer player = this.player;
                        if (player.isCurrentMediaItemLive()) {
                            // C.TIME_UNSET as the position seeks to the default position, the live edge.
                            player.seekTo(player.getCurrentMediaItemIndex(), C.TIME_UNSET);
                        } else {
                            // For a non-live item, the current window's MediaItem is set again
                            // with its position reset and re-prepared, so it restarts from its
                            // default position; an empty timeline skips this.
                            Timeline timeline = player.getCurrentTimeline();
                            MediaItem mediaItem;
                            if (timeline.isEmpty()) {
                                mediaItem = null;
                            } else {
                                mediaItem = timeline.getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window(), 0L).mediaItem;
                            }

                            if (mediaItem != null) {
                                player.setMediaItem(mediaItem, true);
                                player.prepare();
                            }
                        }

                        // Playback is requested on both paths, even when there was nothing to
                        // reload.
                        player.setPlayWhenReady(true);
                        result.success(null);
                        return;
                    }
                case 3417674:
                    if (!method.equals("open")) {
                        break;
                    } else {
                        String url = (String) call.argument("url");
                        // A null, empty or whitespace-only url fails with code ARG, and the player
                        // is left untouched.
                        if (url != null && !StringsKt.isBlank(url)) {
                            Number start = (Number) call.argument("startMs");
                            long startMs;
                            if (start != null) {
                                startMs = start.longValue();
                            } else {
                                startMs = 0L;
                            }

                            // The HDR status is reset to non-HDR before the new item loads.
                            this.sendHdrStatus(false);
                            MediaItem mediaItem = MediaItem.fromUri(url);
                            // A negative start is clamped to 0, the same as a missing one.
                            if (startMs < 0L) {
                                startMs = 0L;
                            }

                            ExoPlayer player = this.player;
                            // The start position is given with the media item, so playback begins
                            // there without a separate seek.
                            player.setMediaItem(mediaItem, startMs);
                            player.prepare();
                            player.setPlayWhenReady(true);
                            result.success(null);
                        } else {
                            result.error("ARG", "missing url", null);
                        }

                        return;
                    }
                case 106440182:
                    if (!method.equals("pause")) {
                        break;
                    } else {
                        // Only the play-when-ready flag changes; position and loaded media stay.
                        this.player.setPlayWhenReady(false);
                        result.success(null);
                        return;
                    }
                case 2015518999:
                    if (!method.equals("setAudioTrack")) {
                        break;
                    } else {
                        String trackId = (String) call.argument("id");
                        // Unlike setSubtitleTrack, a null or unknown id here has no disabling path
                        // and leaves the current audio selection unchanged.
                        this.selectTrack(trackId, this.audioTracks);
                        result.success(null);
                        return;
                    }
                case 3443508:
                    if (!method.equals("play")) {
                        break;
                    } else {
                        this.player.setPlayWhenReady(true);
                        result.success(null);
                        return;
                    }
                default:
                    break;
            }
        }

        // A null method name or any unmatched name ends here.
        result.notImplemented();
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        // This is the sink Flutter supplies when Dart subscribes; onCancel and release set it back
        // to null.
        this.eventSink = events;
    }
}
