/*
 * Immutable value naming one way to load media on a Cast receiver: the URL, the MIME type, the
 * stream type and whether a proxy is used. equals, hashCode and toString cover all four fields, so
 * attempts can be compared or kept in hashed sets.
 */
package app.cast;

import java.util.Objects;

/**
 * One URL, MIME type and stream type tried when loading media on a Cast receiver, and whether
 * the URL goes through a proxy.
 */
public final class NativeCastLoadAttempt {
    public final String url;
    public final String contentType;
    public final String streamType;
    public final boolean usesProxy;

    public NativeCastLoadAttempt(String url, String contentType, String streamType, boolean usesProxy) {
        this.url = url;
        this.contentType = contentType;
        this.streamType = streamType;
        this.usesProxy = usesProxy;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeCastLoadAttempt)) {
            return false;
        }
        NativeCastLoadAttempt attempt = (NativeCastLoadAttempt) other;
        if (!Objects.equals(url, attempt.url)) {
            return false;
        }
        if (!Objects.equals(contentType, attempt.contentType)) {
            return false;
        }
        if (!Objects.equals(streamType, attempt.streamType)) {
            return false;
        }
        return usesProxy == attempt.usesProxy;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order with multiplier 31, and usesProxy is added last
        // without multiplying. hashCode calls hashCode on url, contentType and streamType
        // directly, so it needs them non-null.
        int result = url.hashCode() * 31;
        result = (result + contentType.hashCode()) * 31;
        result = (result + streamType.hashCode()) * 31;
        return Boolean.hashCode(usesProxy) + result;
    }

    @Override
    public final String toString() {
        return "NativeCastLoadAttempt(url=" + url + ", contentType=" + contentType + ", streamType=" + streamType
                + ", usesProxy=" + usesProxy + ")";
    }
}
