// Stand-in for a library View subclass that CastApiCompat marks as important for autofill.
package s3;

import android.content.Context;
import android.view.View;

public class p extends View {
    public p(Context context) {
        super(context);
    }
}
