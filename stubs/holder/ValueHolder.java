// Stand-in for a value holder built with a kind, one of DelegatingAdapter's (kind, mode) targets.
package holder;

public final class ValueHolder {
    public final int kind;

    public ValueHolder(int kind) {
        this.kind = kind;
    }
}
