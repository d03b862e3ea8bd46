// Stand-in for the Cast library's value listener that CastCallbackAdapter implements.
package Y2;

public interface ValueListener {
    void onCastStatus(Object obj);
}
