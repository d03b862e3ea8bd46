// Stand-in for a library handle state that k() tests.
package m3;

public interface e_2 {
    boolean k();
}
