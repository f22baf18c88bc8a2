/*
 * Reads elements.png from assets, decodes it, copies its pixels into an int array and passes them
 * with the size to native initGuiRes.
 */
package com.opera.mini.android;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class AndroidGuiResource {

    public static void loadGuiResources(final AssetManager amgr) {
        try (InputStream in = amgr.open("elements.png")) {
            Bitmap elements = BitmapFactory.decodeStream(in);
            // A null decode result skips native init silently.
            if (elements != null) {
                final int w = elements.getWidth();
                final int h = elements.getHeight();
                final int[] iw = new int[w * h];
                // Stride equals width, so rows pack back to back: in a 4x3 image pixel (1,2) sits
                // at index 9.
                elements.getPixels(iw, 0, w, 0, 0, w, h);
                initGuiRes(w, h, iw);
                elements.recycle();
            }
        } catch (IllegalArgumentException e) {
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (IOException e) {
        }
    }

    private static native void initGuiRes(int w, int h, int[] iw);

    public native static void free();

}
