// Stand-in for the replay text layout interface (line metrics and dominant text colour).
package io.sentry.android.replay.util;

public interface d_2 {
    int p(int line);

    int y(int line);

    int c(int line);

    int f();

    int o(int line);

    float s(int line, int offset);

    int x(int line);

    Integer k();
}
