package player.bridge;

import ticker.ProgressRunnable;

import channels.BinaryMessenger;
import channels.EventSink;
import channels.MethodCall;
import channels.MethodCallHandler;
import channels.MethodChannel;
import channels.MethodResult;
import channels.StreamHandler;

import spatial.SpatializerHelper;

import http.HttpSourceFactory;

import common.ColorInfo;
import common.Format;
import common.MediaItem;
import common.MediaLibraryInfo;
import common.Timeline;
import common.TrackGroup;
import common.TrackGroupInfo;
import common.TrackSelectionOverride;
import common.Tracks;
import common.Window;

import util.Checks;
import util.HandlerWrapper;
import util.IterationFinishedEvent;
import util.ListenerHolder;
import util.ListenerSet;
import util.Util;

import immutable.ImmutableList;
import immutable.ListFactory;
import immutable.TrackIterator;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.Spatializer;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.media3.ui.SubtitleView;

import com.google.android.gms.internal.auth.g_2;

import exoplayer.AudioFocusManager;
import exoplayer.ExoPlayerImpl;
import exoplayer.InternalPlayer;
import exoplayer.PlaybackInfo;
import exoplayer.PlayerBuilder;
import exoplayer.PlayerSupplier;

import io.flutter.plugin.platform.h_2;
import io.flutter.plugin.platform.q_2;
import io.sentry.internal.debugmeta.c_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import selection.PlayerTrackSelector;
import selection.SelectionParameters;
import selection.SelectionParametersBuilder;
import selection.SpatializerListener;

import streams.EventChannel;

import plugin.ChannelNames;
import plugin.ReplyResult;

import runtime.Intrinsics;

import text.StringUtils;

import tuple.Pair;

import collections.MapsKt;

import dispatch.EventRunnable;

import events.ListenerEvent;

import cleanup.AnalyticsRunnable;

import analytics.AnalyticsCollector;

import bandwidth.BandwidthMeter;
import bandwidth.DefaultBandwidthMeter;
import bandwidth.HandlerAndListener;

import source.DefaultMediaSourceFactory;

import extractor.DefaultExtractorsFactory;

import cues.ReleaseState;

/**
 * Platform view that hosts a player, exposes per-view method and event channels, and reports HDR
 * state and progress.
 */
public final class NativePlayerView implements h_2, MethodCallHandler, StreamHandler {

    public final ExoPlayerImpl player;
    public final FrameLayout layout;
    public final SurfaceView surfaceView;
    public final SubtitleView subtitleView;
    public final MethodChannel methodChannel;
    public final EventChannel eventChannel;
    public EventSink eventSink;
    public final Handler handler;
    public final LinkedHashMap audioTracks;
    public final LinkedHashMap subtitleTracks;

    public final ProgressRunnable progressRunnable = new ProgressRunnable(21, this);
    public final PlayerListener playerListener = new PlayerListener(this);

    public NativePlayerView(Context context, int viewId, BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        // The subtitle view is added after the surface view, so it sits on top of the video in the
        // frame.
        this.surfaceView = new SurfaceView(context);
        this.subtitleView = new SubtitleView(context, null);
        FrameLayout layout = new FrameLayout(context);
        layout.addView(this.surfaceView, new FrameLayout.LayoutParams(-1, -1));
        layout.addView(this.subtitleView, new FrameLayout.LayoutParams(-1, -1));
        this.layout = layout;
        // Channels are keyed by viewId, so several views on one messenger never share handlers or
        // event streams.
        this.methodChannel = new MethodChannel(messenger, q_2.c(viewId, "sublime/player/"));
        this.eventChannel = new EventChannel(messenger, ChannelNames.build("sublime/player/", viewId, "/events"));
        // Progress ticks and posted events run on the main looper.
        this.handler = new Handler(Looper.getMainLooper());
        this.audioTracks = new LinkedHashMap<>();
        this.subtitleTracks = new LinkedHashMap<>();
        HttpSourceFactory httpFactory = new HttpSourceFactory(1);
        httpFactory.userAgent = "MediaPlayerApp";
        httpFactory.allowCrossProtocolRedirects = true;
        c_2 dataSourceFactory = new c_2(context, httpFactory);
        PlayerBuilder builder = new PlayerBuilder(context);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory, new DefaultExtractorsFactory());
        // The builder is single-use: once buildCalled is set, any later configuration fails this
        // check.
        Checks.checkState(!builder.buildCalled);
        builder.mediaSourceFactorySupplier = new PlayerSupplier(0, mediaSourceFactory);
        Checks.checkState(!builder.buildCalled);
        builder.buildCalled = true;
        int sdkInt = Util.SDK_INT;
        this.player = new ExoPlayerImpl(builder);
        this.player.verifyApplicationThread();
        SurfaceHolder holder = this.surfaceView.getHolder();
        this.player.verifyApplicationThread();
        if (holder == null) {
            this.player.verifyApplicationThread();
            this.player.removeSurfaceCallbacks();
            this.player.setVideoOutputInternal(null);
            this.player.maybeNotifySurfaceSizeChanged(0, 0);
        } else {
            this.player.removeSurfaceCallbacks();
            // Surface attachment: video goes to the holder's surface only if it is valid now;
            // otherwise output is cleared and the size is reported as 0x0.
            this.player.surfaceHolderSurfaceIsVideoOutput = true;
            this.player.surfaceHolder = holder;
            holder.addCallback(this.player.componentListener);
            Surface surface = holder.getSurface();
            if (surface != null && surface.isValid()) {
                this.player.setVideoOutputInternal(surface);
                Rect surfaceFrame = holder.getSurfaceFrame();
                this.player.maybeNotifySurfaceSizeChanged(surfaceFrame.width(), surfaceFrame.height());
            } else {
                this.player.setVideoOutputInternal(null);
                this.player.maybeNotifySurfaceSizeChanged(0, 0);
            }
        }
        // Registered only after the surface is attached; release() removes this same listener.
        this.player.listeners.add(this.playerListener);
        this.methodChannel.setMethodCallHandler(this);
        this.eventChannel.setStreamHandler(this);
        // The first progress tick runs 500 ms after construction.
        this.handler.postDelayed(this.progressRunnable, 500L);
    }

    // Reports whether any video track is HDR (PQ/HLG transfer, BT.2020 with static metadata, or Dolby Vision).
    public static final void check(NativePlayerView view, Tracks tracks) {
        boolean found = false;

        // Any HDR video track, selected or not, makes the result true. A selected one only ends
        // the scan early.
        TrackIterator iterator = tracks.groups.listIterator(0);
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");

        while (iterator.hasNext()) {
            TrackGroupInfo group = (TrackGroupInfo) iterator.next();
            if (group.mediaTrackGroup.type == 2) {
                int length = group.length;

                for (int index = 0; index < length; ++index) {
                    Format format = group.mediaTrackGroup.formats[index];
                    Intrinsics.checkNotNullExpressionValue(format, "getTrackFormat(...)");
                    boolean hdrFormat = false;
                    ColorInfo colorInfo = format.colorInfo;
                    if (colorInfo != null) {
                        int transfer = colorInfo.colorTransfer;
                        // The && binds before ||, so BT.2020 counts only together with static
                        // metadata, while either transfer value counts on its own.
                        if (transfer == 6 || transfer == 7 || colorInfo.colorSpace == 6 && colorInfo.hdrStaticInfo != null) {
                            hdrFormat = true;
                        }
                    }

                    if (!hdrFormat) {
                        String mimeType = format.sampleMimeType;
                        String mime;
                        if (mimeType != null) {
                            mime = mimeType.toLowerCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(mime, "toLowerCase(...)");
                        } else {
                            mime = null;
                        }

                        // A null codecs string becomes "", so the Dolby Vision substring checks
                        // simply fail instead of throwing.
                        String codecs = null;
                        String formatCodecs = format.codecs;
                        if (formatCodecs != null) {
                            codecs = formatCodecs.toLowerCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(codecs, "toLowerCase(...)");
                        }

                        if (codecs == null) {
                            codecs = "";
                        }

                        if (!Intrinsics.areEqual(mime, "video/dolby-vision") && !StringUtils.contains(codecs, "dvhe", false)
                                && !StringUtils.contains(codecs, "dvh1", false)) {
                            // Tracks that are neither HDR by color info nor Dolby Vision by MIME
                            // or codecs are skipped.
                            continue;
                        }
                    }

                    if (group.trackSelected[index]) {
                        found = true;
                        view.sendHdrStatus(found);
                        return;
                    }

                    // The HDR track is not selected, but it is still remembered so the final
                    // report is true.
                    found = true;
                }
            }
        }

        view.sendHdrStatus(found);
    }

    /**
     * An id with no entry in the map does nothing, and the current selection stays as it is.
     */
    public final void selectTrack(String trackId, LinkedHashMap tracks) {
        Pair track = (Pair) tracks.get(trackId);
        if (track != null) {
            ExoPlayerImpl player = this.player;
            player.verifyApplicationThread();
            SelectionParameters parameters = ((PlayerTrackSelector) player.trackSelector).getParameters();
            parameters.getClass();
            SelectionParametersBuilder builder = new SelectionParametersBuilder(parameters);
            TrackSelectionOverride override = new TrackSelectionOverride((TrackGroup) track.first, g_2.s(track.second));
            TrackGroup group = override.mediaTrackGroup;
            // Overrides of the same track type are cleared first, so at most one override per type
            // is left after the put.
            builder.clearOverridesOfType(group.type);
            builder.overrides.put(group, override);
            player.setTrackSelectionParameters(new SelectionParameters(builder));
        }
    }

    public final void release() {
        // Progress ticks are stopped before the player is torn down, so none run against a
        // released player.
        this.handler.removeCallbacks(this.progressRunnable);
        ExoPlayerImpl player = this.player;
        PlayerListener listener = this.playerListener;
        player.verifyApplicationThread();
        ListenerSet listenerSet = player.listeners;
        listener.getClass();
        listenerSet.verifyCurrentThread();
        CopyOnWriteArraySet holders = (CopyOnWriteArraySet) listenerSet.listeners;
        // Removing from a CopyOnWriteArraySet while iterating is allowed, because the loop walks a
        // snapshot.
        for (ListenerHolder holder : (CopyOnWriteArraySet<ListenerHolder>) holders) {
            if (holder.listener.equals(listener)) {
                IterationFinishedEvent finishedEvent = (IterationFinishedEvent) listenerSet.iterationFinishedEvent;
                holder.released = true;
                if (holder.needsIterationFinishedEvent) {
                    holder.needsIterationFinishedEvent = false;
                    finishedEvent.invoke(holder.listener, holder.flagsBuilder.build());
                }
                holders.remove(holder);
            }
        }
        player.getClass();
        StringBuilder builder = new StringBuilder("Release ").append(Integer.toHexString(System.identityHashCode(player)))
                .append(" [AndroidXMedia3/1.5.1] [").append(Util.DEVICE_DEBUG_INFO).append("] [");
        HashSet registeredModules = MediaLibraryInfo.registeredModules;
        String modules;
        synchronized (MediaLibraryInfo.class) {
            modules = MediaLibraryInfo.registeredModulesString;
        }
        Checks.logInfo("ExoPlayerImpl", builder.append(modules).append("]").toString());
        player.verifyApplicationThread();
        player.audioBecomingNoisyManager.disable();
        player.wakeLockManager.getClass();
        player.wifiLockManager.getClass();
        AudioFocusManager audioFocusManager = player.audioFocusManager;
        audioFocusManager.playerControl = null;
        audioFocusManager.abandonAudioFocusIfHeld();
        audioFocusManager.setAudioFocusState(0);
        InternalPlayer internalPlayer = player.internalPlayer;
        boolean released;
        // The release message is sent only if the playback thread is still alive and not yet
        // released. The wait is capped at releaseTimeoutMs, and a dead thread counts as already
        // released.
        synchronized (internalPlayer) {
            if (!internalPlayer.released && internalPlayer.playbackLooper.getThread().isAlive()) {
                internalPlayer.handler.sendEmptyMessage(7);
                internalPlayer.waitUninterruptibly(new PlayerSupplier(1, internalPlayer), internalPlayer.releaseTimeoutMs);
                released = internalPlayer.released;
            } else {
                released = true;
            }
        }
        // Only a release that timed out produces this event. It must be sent before the listeners
        // are released below.
        if (!released) {
            player.listeners.sendEvent(10, new ListenerEvent(22));
        }
        player.listeners.release();
        player.playbackInfoUpdateHandler.handler.removeCallbacksAndMessages(null);
        BandwidthMeter bandwidthMeter = player.bandwidthMeter;
        AnalyticsCollector analyticsCollector = player.analyticsCollector;
        CopyOnWriteArrayList meterListeners = (CopyOnWriteArrayList) ((DefaultBandwidthMeter) bandwidthMeter).eventDispatcher.listeners;
        // Only the analytics collector's entry is detached from the bandwidth meter. Other
        // listeners stay.
        for (HandlerAndListener entry : (CopyOnWriteArrayList<HandlerAndListener>) meterListeners) {
            if (entry.listener == analyticsCollector) {
                entry.released = true;
                meterListeners.remove(entry);
            }
        }
        PlaybackInfo playbackInfo = player.playbackInfo;
        if (playbackInfo.sleepingForOffload) {
            player.playbackInfo = playbackInfo.copyWithEstimatedPosition();
        }
        // The final state is idle at the current position. Buffered position equals position and
        // total buffered duration is 0.
        PlaybackInfo idleInfo = player.playbackInfo.copyWithPlaybackState(1);
        player.playbackInfo = idleInfo;
        PlaybackInfo loadingInfo = idleInfo.copyWithLoadingMediaPeriodId(idleInfo.periodId);
        player.playbackInfo = loadingInfo;
        loadingInfo.bufferedPositionUs = loadingInfo.positionUs;
        player.playbackInfo.totalBufferedDurationUs = 0L;
        AnalyticsCollector collector = player.analyticsCollector;
        HandlerWrapper collectorHandler = collector.handler;
        Checks.checkStateNotNull(collectorHandler);
        collectorHandler.post(new AnalyticsRunnable(6, collector));
        PlayerTrackSelector trackSelector = (PlayerTrackSelector) player.trackSelector;
        Object lock;
        lock = trackSelector.lock;
        synchronized (lock) {
            // Spatializer listeners exist only on API 32 and later, so older devices skip this
            // cleanup.
            if (Util.SDK_INT >= 32) {
                SpatializerHelper spatializerHelper = trackSelector.spatializerHelper;
                if (spatializerHelper != null) {
                    SpatializerListener stateListener = (SpatializerListener) spatializerHelper.listener;
                    if (stateListener != null && (Handler) spatializerHelper.handler != null) {
                        ((Spatializer) spatializerHelper.spatializer).removeOnSpatializerStateChangedListener(stateListener);
                        ((Handler) spatializerHelper.handler).removeCallbacksAndMessages(null);
                        spatializerHelper.handler = null;
                        spatializerHelper.listener = null;
                    }
                }
            }
        }
        trackSelector.listener = null;
        trackSelector.bandwidthMeter = null;
        player.removeSurfaceCallbacks();
        // Only a surface the player owns is released. The SurfaceView's own surface is left to the
        // view.
        Surface surface = player.ownedSurface;
        if (surface != null) {
            surface.release();
            player.ownedSurface = null;
        }
        int releaseMarker = ReleaseState.marker;
        // Channel handlers and the sink are cleared last, so no further calls or events reach this
        // view after release.
        this.methodChannel.setMethodCallHandler(null);
        this.eventChannel.setStreamHandler(null);
        this.eventSink = null;
    }

    public final void postEvent(String name, Map data) {
        // Events are always posted to the main-looper handler, even when the caller is already on
        // it.
        this.handler.post(new EventRunnable(this, data, name, 7));
    }

    /**
     * Reports source HDR, display HDR, and their AND. "hdr" is true only when both are true.
     */
    public final void sendHdrStatus(boolean sourceHdr) {
        Object service = this.layout.getContext().getSystemService("display");
        boolean displayHdr;
        DisplayManager manager;
        if (service instanceof DisplayManager) {
            manager = (DisplayManager) service;
        } else {
            manager = null;
        }

        if (manager != null) {
            Display display = this.surfaceView.getDisplay();
            // Without an attached display, the default display (id 0) is used. If that is also
            // missing, the display counts as not HDR.
            if (display == null && (display = manager.getDisplay(0)) == null) {
                displayHdr = false;
            } else {
                int[] hdrTypes = display.getHdrCapabilities().getSupportedHdrTypes();
                Intrinsics.checkNotNullExpressionValue(hdrTypes, "getSupportedHdrTypes(...)");
                // Any supported HDR type at all counts as HDR-capable.
                displayHdr = hdrTypes.length != 0;
            }
        } else {
            displayHdr = false;
        }

        Pair sourcePair = new Pair("sourceHdr", sourceHdr);
        Pair displayPair = new Pair("displayHdr", displayHdr);
        boolean hdr;
        if (sourceHdr && displayHdr) {
            hdr = true;
        } else {
            hdr = false;
        }

        this.postEvent("hdr", MapsKt.mapOf(new Pair[]{sourcePair, displayPair, new Pair("hdr", hdr)}));
    }

    @Override
    public final void onCancel() {
        this.eventSink = null;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        if (method != null) {
            // The hashCode switch only narrows the choice. Each case still compares the full
            // string, so a colliding name falls through to notImplemented.
            switch (method.hashCode()) {
                case -1904236847:
                    if (!method.equals("setSubtitleTrack")) {
                        break;
                    } else {
                        String trackId = (String) call.argument("id");
                        // A null id turns subtitles off and drops any text override.
                        if (trackId == null) {
                            ExoPlayerImpl player = this.player;
                            player.verifyApplicationThread();
                            SelectionParameters parameters = ((PlayerTrackSelector) player.trackSelector).getParameters();
                            parameters.getClass();
                            SelectionParametersBuilder builder = new SelectionParametersBuilder(parameters);
                            builder.clearOverridesOfType(3);
                            builder.setTextTrackDisabled(true);
                            player.setTrackSelectionParameters(new SelectionParameters(builder));
                        } else {
                            ExoPlayerImpl player = this.player;
                            player.verifyApplicationThread();
                            SelectionParameters parameters = ((PlayerTrackSelector) player.trackSelector).getParameters();
                            parameters.getClass();
                            SelectionParametersBuilder builder = new SelectionParametersBuilder(parameters);
                            // Text is re-enabled before selecting. An unknown id therefore leaves
                            // subtitles on with no override.
                            builder.setTextTrackDisabled(false);
                            player.setTrackSelectionParameters(new SelectionParameters(builder));
                            this.selectTrack(trackId, this.subtitleTracks);
                        }

                        ((ReplyResult) result).success(null);
                        return;
                    }
                case -906224877:
                    if (!method.equals("seekTo")) {
                        break;
                    } else {
                        Number position = (Number) call.argument("positionMs");
                        long positionMs;
                        if (position != null) {
                            positionMs = position.longValue();
                        } else {
                            positionMs = 0L;
                        }

                        // A missing position means 0, and a negative one is clamped to 0. The seek
                        // stays in the current media item.
                        long target = positionMs >= 0L ? positionMs : 0L;
                        ExoPlayerImpl player = this.player;
                        player.getClass();
                        player.seekTo(player.getCurrentMediaItemIndex(), target);
                        ((ReplyResult) result).success(null);
                        return;
                    }
                case -374964577:
                    if (!method.equals("seekToLive")) {
                        break;
                    } else {
                        ExoPlayerImpl player = this.player;
                        if (player.isCurrentMediaItemLive()) {
                            // Long.MIN_VALUE + 1 is passed as the position instead of a
                            // millisecond value.
                            player.seekTo(player.getCurrentMediaItemIndex(), -9223372036854775807L);
                        } else {
                            Timeline timeline = player.getCurrentTimeline();
                            MediaItem mediaItem;
                            // For non-live content, the current item is reloaded as the only
                            // source. An empty timeline reloads nothing, but playback is still
                            // requested below.
                            if (timeline.isEmpty()) {
                                mediaItem = null;
                            } else {
                                mediaItem = timeline.getWindow(player.getCurrentMediaItemIndex(), (Window) player.window, 0L).mediaItem;
                            }

                            if (mediaItem != null) {
                                ImmutableList mediaItems = ListFactory.of(mediaItem);
                                player.verifyApplicationThread();
                                ArrayList mediaSources = player.createMediaSources(mediaItems);
                                player.verifyApplicationThread();
                                player.setMediaSourcesInternal(mediaSources, -1, -9223372036854775807L, true);
                                player.prepare();
                            }
                        }

                        // Playback is requested in every branch, whether it is live, reloaded or
                        // empty.
                        player.setPlayWhenReady(true);
                        ((ReplyResult) result).success(null);
                        return;
                    }
                case 3417674:
                    if (!method.equals("open")) {
                        break;
                    } else {
                        String url = (String) call.argument("url");
                        // A null, empty or whitespace-only url is answered with an "ARG" error,
                        // and nothing is loaded.
                        if (url != null && !StringUtils.isBlank(url)) {
                            Number start = (Number) call.argument("startMs");
                            long startMs;
                            if (start != null) {
                                startMs = start.longValue();
                            } else {
                                startMs = 0L;
                            }

                            // The HDR state is reset to "source not HDR" before the new item
                            // loads. check() reports again once tracks are known.
                            this.sendHdrStatus(false);
                            MediaItem mediaItem = MediaItem.fromUri(url);
                            // A negative start is clamped to 0. A missing start means 0.
                            if (startMs < 0L) {
                                startMs = 0L;
                            }

                            ExoPlayerImpl player = this.player;
                            player.getClass();
                            ImmutableList mediaItems = ListFactory.of(mediaItem);
                            player.verifyApplicationThread();
                            ArrayList mediaSources = player.createMediaSources(mediaItems);
                            player.verifyApplicationThread();
                            // The new item replaces the whole playlist and starts at index 0, at
                            // startMs.
                            player.setMediaSourcesInternal(mediaSources, 0, startMs, false);
                            player.prepare();
                            player.setPlayWhenReady(true);
                            ((ReplyResult) result).success(null);
                        } else {
                            ((ReplyResult) result).error("ARG", "missing url", null);
                        }

                        return;
                    }
                case 106440182:
                    if (!method.equals("pause")) {
                        break;
                    } else {
                        this.player.setPlayWhenReady(false);
                        ((ReplyResult) result).success(null);
                        return;
                    }
                case 2015518999:
                    if (!method.equals("setAudioTrack")) {
                        break;
                    } else {
                        String trackId = (String) call.argument("id");
                        // A null or unknown id changes nothing, but the call still replies
                        // success.
                        this.selectTrack(trackId, this.audioTracks);
                        ((ReplyResult) result).success(null);
                        return;
                    }
                case 3443508:
                    if (!method.equals("play")) {
                        break;
                    } else {
                        this.player.setPlayWhenReady(true);
                        ((ReplyResult) result).success(null);
                        return;
                    }
                default:
                    break;
            }
        }

        ((ReplyResult) result).notImplemented();
    }

    @Override
    public final void w(EventSink events) {
        this.eventSink = events;
    }
}
