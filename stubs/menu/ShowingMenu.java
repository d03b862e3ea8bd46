// Stand-in for a cascading popup's record of a showing menu.
package menu;

public class ShowingMenu {
    public final MenuGroup menu;

    public ShowingMenu(MenuGroup menu) {
        this.menu = menu;
    }
}
