// Stand-in for a library registry: entries done (q) and pending (r), keys in use (s); e(entry) processes an entry.
package C3;

import java.util.HashMap;
import java.util.HashSet;

import m3.g_2;

public abstract class e_2 {
    public final HashSet<g_2> q = new HashSet<>();
    public final HashSet<g_2> r = new HashSet<>();
    public final HashMap<Object, Object> s = new HashMap<>();

    public abstract void e(g_2 entry);
}
