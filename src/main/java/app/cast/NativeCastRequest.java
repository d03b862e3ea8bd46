/*
 * Immutable value holding a Cast route identity and the media to play on it. CastMethodHandler
 * builds one for castMedia and passes it through route lookup to CastRouteCallback. equals and
 * hashCode compare all eight fields, but the pending-start timeout in DeferredTask compares
 * requests by reference. Two equal requests from separate calls therefore still count as different
 * there.
 */
package app.cast;

import java.util.Objects;

/** A Cast target plus the exact media item requested from the native platform channel. */
public final class NativeCastRequest {
    /**
     * When built by CastMethodHandler, routeId and streamUrl are non-blank, because that handler
     * rejects the call otherwise.
     */
    public final String routeId;
    /**
     * routeName, routeDescription and posterUrl come from the call unchecked and may be null.
     * hashCode maps a null one to 0.
     */
    public final String routeName;
    public final String routeDescription;
    public final String streamUrl;
    /**
     * title, contentType and streamType receive defaults in CastMethodHandler, so requests built
     * there never hold null in these fields.
     */
    public final String title;
    public final String posterUrl;
    public final String contentType;
    public final String streamType;

    public NativeCastRequest(
        String routeId,
        String routeName,
        String routeDescription,
        String streamUrl,
        String title,
        String posterUrl,
        String contentType,
        String streamType
    ) {
        this.routeId = routeId;
        this.routeName = routeName;
        this.routeDescription = routeDescription;
        this.streamUrl = streamUrl;
        this.title = title;
        this.posterUrl = posterUrl;
        this.contentType = contentType;
        this.streamType = streamType;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeCastRequest)) {
            return false;
        }
        NativeCastRequest request = (NativeCastRequest) other;
        if (!Objects.equals(routeId, request.routeId)) {
            return false;
        }
        if (!Objects.equals(routeName, request.routeName)) {
            return false;
        }
        if (!Objects.equals(routeDescription, request.routeDescription)) {
            return false;
        }
        if (!Objects.equals(streamUrl, request.streamUrl)) {
            return false;
        }
        if (!Objects.equals(title, request.title)) {
            return false;
        }
        if (!Objects.equals(posterUrl, request.posterUrl)) {
            return false;
        }
        if (!Objects.equals(contentType, request.contentType)) {
            return false;
        }
        return Objects.equals(streamType, request.streamType);
    }

    @Override
    public final int hashCode() {
        // Only the three optional fields are null-guarded. routeId, streamUrl, title, contentType
        // and streamType are dereferenced directly, relying on the non-null values that
        // CastMethodHandler supplies.
        int result = routeId.hashCode() * 31;
        result = (result + (routeName == null ? 0 : routeName.hashCode())) * 31;
        result = (result + (routeDescription == null ? 0 : routeDescription.hashCode())) * 31;
        result = (result + streamUrl.hashCode()) * 31;
        result = (result + title.hashCode()) * 31;
        result = (result + (posterUrl != null ? posterUrl.hashCode() : 0)) * 31;
        result = (result + contentType.hashCode()) * 31;
        return streamType.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "NativeCastRequest(routeId=" + routeId + ", routeName=" + routeName + ", routeDescription="
                + routeDescription + ", streamUrl=" + streamUrl + ", title=" + title + ", posterUrl=" + posterUrl
                + ", contentType=" + contentType + ", streamType=" + streamType + ")";
    }
}
