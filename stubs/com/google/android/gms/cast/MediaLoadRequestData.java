// Stand-in for the Cast SDK's MediaLoadRequestData: a load request for a receiver.
package com.google.android.gms.cast;

public class MediaLoadRequestData {
    private MediaInfo mediaInfo;
    /**
     * Starts null here, unlike the Cast SDK, whose builder defaults autoplay to true.
     */
    private Boolean autoplay;
    private long currentTime;
    private double playbackRate;

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public Boolean getAutoplay() {
        return autoplay;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public static class Builder {
        private final MediaLoadRequestData data = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo mediaInfo) {
            data.mediaInfo = mediaInfo;
            return this;
        }

        public Builder setAutoplay(Boolean autoplay) {
            data.autoplay = autoplay;
            return this;
        }

        public Builder setCurrentTime(long currentTime) {
            data.currentTime = currentTime;
            return this;
        }

        public Builder setPlaybackRate(double playbackRate) {
            data.playbackRate = playbackRate;
            return this;
        }

        public MediaLoadRequestData build() {
            return data;
        }
    }
}
