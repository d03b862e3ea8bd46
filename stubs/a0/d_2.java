// Stand-in for a library consumer of one value.
package a0;

public interface d_2 {
    void accept(Object value);
}
