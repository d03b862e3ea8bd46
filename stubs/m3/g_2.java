// Stand-in for a library registry entry: its current attempt f and the action e run after an attempt is set.
package m3;

public class g_2 {
    public f_2 f;
    public Runnable e;
}
