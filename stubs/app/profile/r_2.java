// Stand-in for a library attempt handle: n is its state (an m3.e_2).
package app.profile;

public class r_2 {
    public Object n;
}
