// Stand-in for media3's video renderer event dispatcher (internals not public): b is its listener.
package g0;

public class i_2 {
    public e0.y_2 b;
}
