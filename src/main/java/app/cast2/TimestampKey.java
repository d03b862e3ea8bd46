/*
 * Wraps a long timestamp as a value key whose equality depends only on that timestamp.
 */
package app.cast2;

import java.util.Arrays;

public final class TimestampKey {
    public final long timestamp;

    public TimestampKey(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj instanceof TimestampKey) && this.timestamp == ((TimestampKey) obj).timestamp) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Only the timestamp varies among the hashed values, so keys equal under equals always
        // share a hash.
        return Arrays.hashCode(new Object[]{Long.valueOf(this.timestamp), 0, Boolean.FALSE, null});
    }
}
