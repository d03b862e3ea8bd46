// Stand-in for a Sentry hint class built with a kind, one of DelegatingAdapter's (kind, mode) targets.
package io.sentry.hints;

public final class i_2 {
    public final int kind;

    public i_2(int kind) {
        this.kind = kind;
    }
}
