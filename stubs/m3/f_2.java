// Stand-in for a library attempt: its handle a, the action b run before it is stored, a() its key.
package m3;

import app.profile.r_2;

public abstract class f_2 {
    public r_2 a;
    public Runnable b;

    public abstract Object a();
}
