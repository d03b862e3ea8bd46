// Stand-in for the list's layout manager: reads its parent view's paddings, height and children.
package recycler;

import android.view.View;
import android.view.ViewGroup;

public class LayoutHost {
    public final ViewGroup parent;

    public LayoutHost(ViewGroup parent) {
        this.parent = parent;
    }

    public int topPadding() {
        return parent.getPaddingTop();
    }

    public int bottomPadding() {
        return parent.getPaddingBottom();
    }

    public int getHeight() {
        return parent.getHeight();
    }

    public View childAt(int index) {
        return parent.getChildAt(index);
    }
}
