// Stand-in for the menu item hover listener of a cascading menu (hover enter and exit over an item).
package widget;

import android.view.MenuItem;
import menu.MenuEntry;
import menu.MenuGroup;

public interface MenuHoverListener {
    void cancelNodeCallbacks(MenuGroup node, MenuItem menuItem);

    void postDelayedNode(MenuGroup node, MenuEntry item);
}
