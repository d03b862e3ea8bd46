// Stand-in for a submenu: a menu opened from an item of its parent menu.
package menu;

public class SubMenuGroup extends MenuGroup {
    public final MenuGroup parentMenu;
    public final MenuEntry item;

    public SubMenuGroup(MenuGroup parentMenu, MenuEntry item) {
        this.parentMenu = parentMenu;
        this.item = item;
        item.subMenu = this;
    }

    @Override
    public MenuGroup rootMenu() {
        return parentMenu.rootMenu();
    }
}
