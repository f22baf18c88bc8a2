/*
 * Implements ImageSurface with no work: locking always succeeds, and unlocking and releasing a
 * bitmap do nothing.
 */
package com.opera.mini.android;

import android.graphics.Bitmap;

public final class NullBitmapBuffer implements ImageSurface {
    @Override
    public final boolean lockBuffer() {
        return true;
    }

    @Override
    public final void unlockBuffer() {
    }

    @Override
    public final void releaseBitmap(Bitmap bitmap) {
    }
}
