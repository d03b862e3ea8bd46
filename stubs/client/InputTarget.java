// Stand-in for Flutter's TextInputPlugin.InputTarget (the kind of client text input goes to, and its id).
package client;

public final class InputTarget {
    public final int type;
    public final int id;
    public final int mode;

    public InputTarget(int type, int id, int mode) {
        this.type = type;
        this.id = id;
        this.mode = mode;
    }
}
