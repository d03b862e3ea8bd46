// Stand-in for a menu item (enabled state and its submenu, if any).
package menu;

public class MenuEntry {
    public boolean enabled = true;
    public MenuGroup subMenu;
}
