// Stand-in for the popup listener type DelegatingAdapter declares (no members are called through it).
package widget;

public interface PopupListener {
}
