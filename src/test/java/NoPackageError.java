// A throwable in the unnamed package, for DelegatingAdapterTest's toSentryException without a package.
public class NoPackageError extends RuntimeException {
}
