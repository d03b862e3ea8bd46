// Stand-in for a menu (menu builder): can be opened, closed, and open an item's submenu.
package menu;

public class MenuGroup {
    public boolean open;

    public MenuGroup rootMenu() {
        return this;
    }

    public void close(boolean allMenus) {
        open = false;
    }

    // Performing an item that has a submenu opens that submenu.
    public boolean performItemAction(MenuEntry item) {
        if (item.subMenu == null) {
            return false;
        }
        item.subMenu.open = true;
        return true;
    }
}
