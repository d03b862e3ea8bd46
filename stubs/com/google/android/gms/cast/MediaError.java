// Stand-in for the Cast SDK's MediaError: why the receiver's playback failed.
package com.google.android.gms.cast;

public class MediaError {
    private final String reason;

    public MediaError(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
