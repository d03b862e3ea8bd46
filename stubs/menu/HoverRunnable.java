// Stand-in for the delayed hover task of a cascading menu: closes the next showing menu and opens the item's submenu.
package menu;

public final class HoverRunnable implements Runnable {
    private final Object popup;
    private final ShowingMenu nextMenu;
    private final MenuEntry item;
    private final MenuGroup menu;
    private final int kind;

    public HoverRunnable(Object popup, ShowingMenu nextMenu, MenuEntry item, MenuGroup menu, int kind) {
        this.popup = popup;
        this.nextMenu = nextMenu;
        this.item = item;
        this.menu = menu;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (nextMenu != null) {
            nextMenu.menu.close(false);
        }
        if (item.enabled && item.subMenu != null) {
            menu.performItemAction(item);
        }
    }
}
