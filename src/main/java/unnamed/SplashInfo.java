/*
 * Immutable holder for a splash bitmap, which may be null, and its display duration, which
 * SplashManager sets to 1500 or 2000.
 */
package unnamed;

import android.graphics.Bitmap;

public final class SplashInfo {
    private Bitmap bitmap;
    private long   duration;
    
    public SplashInfo(Bitmap bitmap, long duration) {
        this.bitmap = bitmap;
        this.duration = duration;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final long getDuration() {
        return duration;
    }
    
}
