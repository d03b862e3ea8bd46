/*
 * Checks that TimestampKey compares by value: equal timestamps give equal keys and hashes, while
 * another timestamp or a boxed Long of the same number is unequal.
 */
package app.cast2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TimestampKeyTest {
    @Test
    public void equalTimestampsGiveEqualKeysAndHashes() {
        TimestampKey key = new TimestampKey(5);
        assertEquals(key, new TimestampKey(5));
        assertEquals(key.hashCode(), new TimestampKey(5).hashCode());
        assertNotEquals(key, new TimestampKey(6));
        assertNotEquals(key, Long.valueOf(5));
    }
}
