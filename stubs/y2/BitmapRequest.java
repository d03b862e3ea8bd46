// Stand-in for the Cast library's image request: onResult keeps the bitmap and its status, update
// asks for the image again (counted here, as nothing loads images).
package y2;

import android.graphics.Bitmap;

public class BitmapRequest {
    public Bitmap bitmap;
    public int status;
    public int updates;

    public void onResult(Bitmap bitmap, int status) {
        this.bitmap = bitmap;
        this.status = status;
    }

    public void update() {
        updates++;
    }
}
