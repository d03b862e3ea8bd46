// Stand-in for Sentry's reflection object serializer: turns an unknown object into maps, lists and values.
package reflection;

import io.sentry.ILogger;

public interface ReflectionSerializer {
    Object toSerializable(ILogger logger, Object object) throws Exception;
}
