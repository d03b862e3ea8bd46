// Stand-in for a Sentry transport class, one of DelegatingAdapter's (kind, mode) targets.
package io.sentry.transport;

public final class o_2 {
}
