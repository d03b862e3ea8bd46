// Stand-in for the Android SDK's holder of the options whose cache dir the envelope sender factory reads.
package io.sentry.android.core;

import io.sentry.SentryOptions;

public final class l_2 {
    public final SentryOptions options;

    public l_2(SentryOptions options) {
        this.options = options;
    }
}
