// Stand-in for the library's throw helper: the exception for an element that should not be there.
package C3;

import java.util.Iterator;

public final class ThrowHelper {
    public static IllegalStateException unexpectedElement(Iterator<?> iterator) {
        return new IllegalStateException("Unexpected element: " + iterator.next());
    }
}
