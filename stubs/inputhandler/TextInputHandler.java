// Stand-in for the text input handler type DelegatingAdapter declares (no members are called through it).
package inputhandler;

public interface TextInputHandler {
}
