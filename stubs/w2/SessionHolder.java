// Stand-in for the Cast library's holder of the current session (target of the join callback).
package w2;

public class SessionHolder {
    public Object session;
}
