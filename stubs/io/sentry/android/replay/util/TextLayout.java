// Stand-in for the replay text layout interface (line metrics and dominant text colour).
package io.sentry.android.replay.util;

public interface TextLayout {
    int getLineTop(int line);

    int getLineBottom(int line);

    int getLineStart(int line);

    int getLineCount();

    int getLineVisibleEnd(int line);

    float getPrimaryHorizontal(int line, int offset);

    int getEllipsisCount(int line);

    Integer getDominantTextColor();
}
