// Stand-in for the menu popup presenter that holds the menu callback.
package widget;

import menu.MenuCallback;

public class PopupPresenterHost {
    public MenuCallback callback;
}
