/*
 * Translates ExoPlayer callbacks into named events on a NativePlayerView. Each event carries a
 * small Kotlin map built from Pair entries and is handed to view.postEvent. Playback state drives
 * the buffering, ready and completed events, while errors are reduced to a single message string.
 * Video size and playing changes are forwarded as they arrive. Track changes rebuild the view's
 * audioTracks and subtitleTracks maps and also report the same tracks as a list. Both the track
 * path and the ready path end by calling NativePlayerView.check with the current Tracks, and cues
 * skip the event path and go straight to the view's subtitleView.
 */
package player.bridge;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.UnmodifiableListIterator;

import java.util.ArrayList;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Holds no state of its own beyond the view, so all lookup maps it fills live on NativePlayerView
 * and are shared with whatever else reads them there.
 */
public final class PlayerListener implements Player.Listener {
    /**
     * The target of every callback; each handler reads or writes the view's player, subtitleView,
     * audioTracks or subtitleTracks fields, or calls its postEvent.
     */
    public final NativePlayerView view;

    public PlayerListener(NativePlayerView view) {
        this.view = view;
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        // The payload uses the same key as the event name, so the receiver gets {playing: true} or
        // {playing: false}.
        Map map = MapsKt.mapOf(new Pair("playing", isPlaying));
        this.view.postEvent("playing", map);
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        // The numeric code is read only to build a fallback text; it is never itself placed in the
        // event payload.
        int errorCode = error.errorCode;
        String message = error.getMessage();
        // A non-null message from the exception is sent unchanged, and the code table below is
        // consulted only when getMessage returns null.
        if (message == null) {
            // This code is tested before the switch chain, so it never reaches any of the nested
            // defaults.
            if (errorCode == -100) {
                message = "ERROR_CODE_DISCONNECTED";
            } else {
                // The switches are nested so that each default hands the code on to the next
                // table, grouped by range: negative codes first, then 7000s, 1000s, 2000s, 3000s,
                // 4000s, 5000s and finally 6000s. A code matching no table ends in the innermost
                // default.
                switch (errorCode) {
                    case -110:
                        message = "ERROR_CODE_CONTENT_ALREADY_PLAYING";
                        break;
                    case -109:
                        message = "ERROR_CODE_END_OF_PLAYLIST";
                        break;
                    case -108:
                        message = "ERROR_CODE_SETUP_REQUIRED";
                        break;
                    case -107:
                        message = "ERROR_CODE_SKIP_LIMIT_REACHED";
                        break;
                    case -106:
                        message = "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
                        break;
                    case -105:
                        message = "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
                        break;
                    case -104:
                        message = "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
                        break;
                    case -103:
                        message = "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
                        break;
                    case -102:
                        message = "ERROR_CODE_AUTHENTICATION_EXPIRED";
                        break;
                    default:
                        switch (errorCode) {
                            case -6:
                                message = "ERROR_CODE_NOT_SUPPORTED";
                                break;
                            case -4:
                                message = "ERROR_CODE_PERMISSION_DENIED";
                                break;
                            case -3:
                                message = "ERROR_CODE_BAD_VALUE";
                                break;
                            case -2:
                                message = "ERROR_CODE_INVALID_STATE";
                                break;
                            case 7000:
                                message = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
                                break;
                            case 7001:
                                message = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
                                break;
                            default:
                                switch (errorCode) {
                                    case 1000:
                                        message = "ERROR_CODE_UNSPECIFIED";
                                        break;
                                    case 1001:
                                        message = "ERROR_CODE_REMOTE_ERROR";
                                        break;
                                    case 1002:
                                        message = "ERROR_CODE_BEHIND_LIVE_WINDOW";
                                        break;
                                    case 1003:
                                        message = "ERROR_CODE_TIMEOUT";
                                        break;
                                    case 1004:
                                        message = "ERROR_CODE_FAILED_RUNTIME_CHECK";
                                        break;
                                    default:
                                        switch (errorCode) {
                                            case 2000:
                                                message = "ERROR_CODE_IO_UNSPECIFIED";
                                                break;
                                            case 2001:
                                                message = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
                                                break;
                                            case 2002:
                                                message = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
                                                break;
                                            case 2003:
                                                message = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
                                                break;
                                            case 2004:
                                                message = "ERROR_CODE_IO_BAD_HTTP_STATUS";
                                                break;
                                            case 2005:
                                                message = "ERROR_CODE_IO_FILE_NOT_FOUND";
                                                break;
                                            case 2006:
                                                message = "ERROR_CODE_IO_NO_PERMISSION";
                                                break;
                                            case 2007:
                                                message = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
                                                break;
                                            case 2008:
                                                message = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
                                                break;
                                            default:
                                                switch (errorCode) {
                                                    case 3001:
                                                        message = "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
                                                        break;
                                                    case 3002:
                                                        message = "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
                                                        break;
                                                    case 3003:
                                                        message = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
                                                        break;
                                                    case 3004:
                                                        message = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
                                                        break;
                                                    default:
                                                        switch (errorCode) {
                                                            case 4001:
                                                                message = "ERROR_CODE_DECODER_INIT_FAILED";
                                                                break;
                                                            case 4002:
                                                                message = "ERROR_CODE_DECODER_QUERY_FAILED";
                                                                break;
                                                            case 4003:
                                                                message = "ERROR_CODE_DECODING_FAILED";
                                                                break;
                                                            case 4004:
                                                                message = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
                                                                break;
                                                            case 4005:
                                                                message = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
                                                                break;
                                                            case 4006:
                                                                message = "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
                                                                break;
                                                            default:
                                                                switch (errorCode) {
                                                                    case 5001:
                                                                        message = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
                                                                        break;
                                                                    case 5002:
                                                                        message = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
                                                                        break;
                                                                    case 5003:
                                                                        message = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
                                                                        break;
                                                                    case 5004:
                                                                        message = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
                                                                        break;
                                                                    default:
                                                                        switch (errorCode) {
                                                                            case 6000:
                                                                                message = "ERROR_CODE_DRM_UNSPECIFIED";
                                                                                break;
                                                                            case 6001:
                                                                                message = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
                                                                                break;
                                                                            case 6002:
                                                                                message = "ERROR_CODE_DRM_PROVISIONING_FAILED";
                                                                                break;
                                                                            case 6003:
                                                                                message = "ERROR_CODE_DRM_CONTENT_ERROR";
                                                                                break;
                                                                            case 6004:
                                                                                message = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
                                                                                break;
                                                                            case 6005:
                                                                                message = "ERROR_CODE_DRM_DISALLOWED_OPERATION";
                                                                                break;
                                                                            case 6006:
                                                                                message = "ERROR_CODE_DRM_SYSTEM_ERROR";
                                                                                break;
                                                                            case 6007:
                                                                                message = "ERROR_CODE_DRM_DEVICE_REVOKED";
                                                                                break;
                                                                            case 6008:
                                                                                message = "ERROR_CODE_DRM_LICENSE_EXPIRED";
                                                                                break;
                                                                            default:
                                                                                // The last fallback splits unmatched codes at one
                                                                                // million: 1000005 becomes "custom error code",
                                                                                // while 9999, 0 or -50 become "invalid error code".
                                                                                message = errorCode >= 1000000 ? "custom error code" : "invalid error code";
                                                                                break;
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }
                }
            }
        }
        // The payload holds just one entry, so the receiver sees either the exception's own text
        // or one of the constant names chosen above.
        Map map = MapsKt.mapOf(new Pair("message", message));
        this.view.postEvent("error", map);
    }

    @Override
    public final void onCues(CueGroup cueGroup) {
        // Cues are applied to the view directly and posted as no event, so subtitle rendering does
        // not go through postEvent.
        view.subtitleView.setCues(cueGroup.cues);
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        // The player is read up front because the ready branch queries its duration, video size
        // and tracks.
        ExoPlayer player = view.player;
        // Buffering posts buffering=true and returns at once, so no ready data is sent while the
        // player is loading.
        if (playbackState == Player.STATE_BUFFERING) {
            view.postEvent("buffering", MapsKt.mapOf(new Pair("buffering", Boolean.TRUE)));
            return;
        }
        // Only ENDED among the remaining states produces an event, an empty "completed" map; any
        // other non-ready state, such as idle, posts nothing.
        if (playbackState != Player.STATE_READY) {
            if (playbackState != Player.STATE_ENDED) {
                return;
            }
            view.postEvent("completed", MapsKt.emptyMap());
            return;
        }
        // On READY, buffering=false is posted before "ready", so a receiver sees loading end
        // before the ready data arrives.
        view.postEvent("buffering", MapsKt.mapOf(new Pair("buffering", Boolean.FALSE)));
        // An unknown duration (C.TIME_UNSET) is reported as 0.
        long durationMs = player.getDuration() == C.TIME_UNSET ? 0L : player.getDuration();
        // Boxed so it can sit in a Pair alongside the width and height values.
        Long duration = durationMs;
        // Three entries: the duration and the two video dimensions.
        Pair[] readyData = new Pair[3];
        readyData[0] = new Pair("durationMs", duration);
        // The player's getters are read here, so this method must run on the player's application
        // thread.
        // Width and height come from the last video size the player knows, which may differ from a
        // later onVideoSizeChanged event.
        readyData[1] = new Pair("width", player.getVideoSize().width);
        readyData[2] = new Pair("height", player.getVideoSize().height);
        // A video with no known size yet reports whatever the player's current VideoSize holds,
        // which onVideoSizeChanged may correct later through a separate "size" event.
        view.postEvent("ready", MapsKt.mapOf(readyData));
        Tracks currentTracks = player.getCurrentTracks();
        // Runs after the ready event, with the tracks read fresh from the player rather than from
        // an onTracksChanged argument.
        NativePlayerView.check(view, currentTracks);
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        // Set per group to "audio" or "subtitle"; it becomes both the id prefix and the "type"
        // value in the payload.
        String kind;
        Map audioTracks = view.audioTracks;
        // Both maps are cleared on every call, so ids from an earlier track set stop resolving as
        // soon as new tracks are reported, even when a group is unchanged.
        audioTracks.clear();
        Map subtitleTracks = view.subtitleTracks;
        subtitleTracks.clear();
        // Collects one payload map per track across all groups; it stays empty when there are no
        // audio or text groups, and an empty list is still posted.
        ArrayList trackList = new ArrayList();
        UnmodifiableListIterator iterator = tracks.getGroups().listIterator(0);
        while (iterator.hasNext()) {
            Tracks.Group group = (Tracks.Group) iterator.next();
            TrackGroup trackGroup = group.getMediaTrackGroup();
            int trackType = trackGroup.type;
            // Only audio (1) and text (3) track groups are reported.
            if (trackType == C.TRACK_TYPE_AUDIO) {
                kind = "audio";
            } else if (trackType != C.TRACK_TYPE_TEXT) {
                continue;
            } else {
                kind = "subtitle";
            }
            int trackCount = group.length;
            // Every track in a kept group is listed, whether or not it is selected or supported;
            // the selected flag is reported per track.
            for (int index = 0; index < trackCount; index++) {
                Format format = group.getTrackFormat(index);
                // An id is built as kind, group id and index joined by colons, so track 0 of an
                // audio group whose id is "1" becomes "audio:1:0". Two groups sharing an id would
                // give the same key, and the later put would replace the earlier map entry while
                // the list kept both.
                String id = kind + ':' + trackGroup.id + ':' + index;
                if (kind.equals("audio")) {
                    // Stores the group and track index under the id, so the id string alone is
                    // enough to locate the exact track again through these maps.
                    audioTracks.put(id, new Pair(trackGroup, Integer.valueOf(index)));
                } else {
                    subtitleTracks.put(id, new Pair(trackGroup, Integer.valueOf(index)));
                }
                // label and language are copied as the Format holds them and may be null; selected
                // comes from the group, not from the Format.
                Pair[] trackData = {new Pair("type", kind), new Pair("id", id), new Pair("label", format.label), new Pair("language", format.language), new Pair("selected", group.isTrackSelected(index))};
                trackList.add(MapsKt.mapOf(trackData));
            }
        }
        // One event carries the whole list, so the receiver replaces its track list on each change
        // rather than applying deltas.
        view.postEvent("tracks", MapsKt.mapOf(new Pair("tracks", trackList)));
        // Called after the maps have been rebuilt, so check sees the same audioTracks and
        // subtitleTracks entries that were just posted.
        NativePlayerView.check(view, tracks);
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        // Sent on every size change, separate from the ready event, and read straight from the
        // callback argument rather than from the player.
        Pair[] sizeData = {new Pair("width", Integer.valueOf(videoSize.width)), new Pair("height", Integer.valueOf(videoSize.height))};
        Map map = MapsKt.mapOf(sizeData);
        this.view.postEvent("size", map);
    }
}
