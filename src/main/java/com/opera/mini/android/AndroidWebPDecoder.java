/*
 * Decodes image bytes in two native steps: it first reads the dimensions, then decodes only when
 * both are nonzero, keeping width and height for later calls.
 */
package com.opera.mini.android;

import com.opera.mini.ByteSource;

public class AndroidWebPDecoder implements ByteSource {

    private long handle;
    private int width;
    private int height;

    @Override
    public final boolean decode(final byte[] data, final int offset,
            final int length) {
        final int[] wh = new int[2];
        // The native call fills wh as {width, height}; on failure the previous width and height
        // are kept.
        boolean decoded = (nativeGetWidthHeight(data, offset, length, wh));
        if (decoded) {
            width = wh[0];
            height = wh[1];
        } else {
            return false;
        }
        // A zero width or height skips nativeDecode and reports failure.
        if (width * height != 0) {
            decoded = (nativeDecode(data, offset, length, width, height));
        } else {
            decoded = false;
        }
        return decoded;
    }

    public final long getHandle() {
        return handle;
    }

    @Override
    public final int getWidth() {
        return width;
    }

    @Override
    public final int position() {
        return height;
    }

    private native boolean nativeDecode(byte[] buffer, int offset, int length,
            int width, int height);

    private native boolean nativeGetWidthHeight(byte[] buffers, int offset,
            int length, int[] widthHeight);

}
