// Stand-in for a library font callback: f receives the loaded typeface.
package Q0;

import android.graphics.Typeface;

public interface f_2 {
    void f(Typeface typeface);
}
