// Stand-in for media3's player component listener (not public): m is the player it reports to.
package e0;

public class y_2 {
    public B_2 m;
}
