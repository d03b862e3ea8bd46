// Stand-in for the Cast framework's RemoteMediaClient, with the receiver's work done here: load
// fetches the media URL as a receiver would and succeeds on HTTP 2xx, fails otherwise. It reaches
// loopback addresses only: any other host is unreachable to it. The host ends playback with
// finishPlayback.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Unlike the Cast library, which sends commands to a receiver device, this stub acts as the
 * receiver itself: state changes happen locally and are reported through onStatusUpdated, and
 * play, pause, seek and stop return nothing instead of a PendingResult.
 */
public class RemoteMediaClient {
    public interface MediaChannelResult extends Result {
    }

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMediaError(MediaError error) {
        }
    }

    public final List<Object> queue = new ArrayList<>();
    public final List<Callback> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long positionMs;
    private long playingSince;

    /**
     * The content URL is fetched on a background thread, and the load succeeds only on an HTTP 2xx
     * reply from a loopback host; any other host fails with status code 2100, where the Cast
     * library would leave the fetch to the receiver.
     */
    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        LoadResult pending = new LoadResult();
        MediaInfo info = request.getMediaInfo();
        new Thread(() -> {
            Status status = fetch(info.getContentId());
            handler.post(() -> {
                if (status.isSuccess()) {
                    mediaInfo = info;
                    positionMs = request.getCurrentTime();
                    idleReason = MediaStatus.IDLE_REASON_NONE;
                    setState(Boolean.FALSE.equals(request.getAutoplay()) ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING);
                }
                pending.complete(() -> status);
            });
        }, "CastReceiverLoad").start();
        return pending;
    }

    static Status fetch(String url) {
        try {
            URL target = new URL(url);
            String host = target.getHost();
            if (!host.equals("localhost") && !host.startsWith("127.") && !host.equals("[::1]")) {
                return new Status(2100, "Receiver could not reach " + host);
            }
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try {
                int code = connection.getResponseCode();
                if (code / 100 == 2) return Status.RESULT_SUCCESS;
                return new Status(2100, "Receiver got HTTP " + code + " for " + url);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return new Status(2100, "Receiver failed to load " + url + ": " + e);
        }
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public long getApproximateStreamPosition() {
        return isPlaying() ? positionMs + SystemClock.uptimeMillis() - playingSince : positionMs;
    }

    public void play() {
        if (mediaInfo != null) setState(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public void pause() {
        if (mediaInfo != null) setState(MediaStatus.PLAYER_STATE_PAUSED);
    }

    public void seek(MediaSeekOptions options) {
        positionMs = options.getPosition();
        playingSince = SystemClock.uptimeMillis();
        notifyStatus();
    }

    public void stop() {
        positionMs = 0;
        mediaInfo = null;
        setState(MediaStatus.PLAYER_STATE_IDLE);
    }

    /** The receiver's playback ends: normally with a null reason, else failed with that reason. */
    public void finishPlayback(String errorReason) {
        idleReason = errorReason == null ? MediaStatus.IDLE_REASON_FINISHED : MediaStatus.IDLE_REASON_ERROR;
        if (errorReason != null) {
            for (Callback callback : listeners) callback.onMediaError(new MediaError(errorReason));
        }
        mediaInfo = null;
        setState(MediaStatus.PLAYER_STATE_IDLE);
    }

    public void registerCallback(Callback callback) {
        listeners.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        listeners.remove(callback);
    }

    private void setState(int state) {
        positionMs = getApproximateStreamPosition();
        playingSince = SystemClock.uptimeMillis();
        playerState = state;
        notifyStatus();
    }

    private void notifyStatus() {
        for (Callback callback : listeners) callback.onStatusUpdated();
    }

    private static final class LoadResult extends PendingResult<MediaChannelResult> {
        private final CountDownLatch done = new CountDownLatch(1);
        private MediaChannelResult result;
        private ResultCallback<? super MediaChannelResult> callback;
        private boolean canceled;

        void complete(MediaChannelResult value) {
            result = value;
            done.countDown();
            if (callback != null && !canceled) callback.onResult(value);
        }

        @Override
        public MediaChannelResult await() {
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return result;
        }

        @Override
        public MediaChannelResult await(long time, TimeUnit unit) {
            try {
                done.await(time, unit);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return result;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super MediaChannelResult> resultCallback) {
            callback = resultCallback;
            if (result != null && !canceled) resultCallback.onResult(result);
        }

        @Override
        public void setResultCallback(ResultCallback<? super MediaChannelResult> resultCallback, long time, TimeUnit unit) {
            setResultCallback(resultCallback);
        }
    }
}
