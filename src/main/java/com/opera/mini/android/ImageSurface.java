/*
 * Declares locking and unlocking a buffer and releasing a bitmap.
 */
package com.opera.mini.android;

import android.graphics.Bitmap;

public interface ImageSurface {
    boolean lockBuffer();
    void unlockBuffer();
    void releaseBitmap(Bitmap bitmap);
}
