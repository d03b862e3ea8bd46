// Stand-in for the Cast library's image-loaded callback that CastCallbackAdapter implements.
package y2;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
