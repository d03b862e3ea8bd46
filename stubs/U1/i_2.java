// Stand-in for a library completion callback: a() is called once the deferred action is over.
package U1;

public interface i_2 {
    void a();
}
