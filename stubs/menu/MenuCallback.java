// Stand-in for the menu presenter callback (a menu closed, a submenu about to open).
package menu;

public interface MenuCallback {
    void onNodeSelected(MenuGroup menu, boolean closeAll);

    boolean isNodeSelected(MenuGroup node);
}
