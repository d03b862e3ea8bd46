// Stand-in for the list's view bounds callback (child offsets and the parent's range).
package recycler;

import android.view.View;

public interface BoundsCallback {
    int getViewTopOffset(View targetView);

    int getViewBottomOffset(View targetView);

    int getParentStart();

    View getChildView(int index);

    int getParentEnd();
}
