/*
 * Wraps a natively backed image as a CacheEntry: every constructor hands its arguments to a native
 * create method, and width, height and usage are read back through native calls. Sub-images are
 * built from an existing entry plus a region and pixel-layout parameters, and a Graphics for
 * drawing is made on first request and reused.
 */
package com.opera.mini.android;

import com.opera.mini.CacheEntry;
import com.opera.mini.Graphics;

public class AndroidImage extends CacheEntry {

	// FIELDS
	private Graphics graphics = null;
	private long nativeHandle;

	// CONSTRUCTORS

    AndroidImage(final int[] rgb, final int width, final int height,
            final boolean processAlpha) {
        // A full-size image: target size equals source size and progress is zero.
        createImmutableImage(rgb, width, height, width, height, 0, processAlpha);
    }

    AndroidImage(final int[] rgb, final int srcwidth, final int srcheight,
            final int w, final int h, final int progress) {
        // Source and target sizes may differ here; alpha processing is off.
        createImmutableImage(rgb, srcwidth, srcheight, w, h, progress, false);
    }

	private AndroidImage(CacheEntry image, int x, int y, int w, int h,
			int view_width, int view_height, int srcwidth, int srcheight,
			int pixel_size, int component_src_order, int component_count,
			boolean isTransparent) {
		createImmutableSubImage(image, x, y, w, h, view_width, view_height,
				srcwidth, srcheight, pixel_size,
				component_src_order, component_count, isTransparent);
	}

	AndroidImage(int width, int height) {
		createMutableImage(width, height);
	}

	// PUBLIC METHODS

    @Override
    public final CacheEntry createSubImage(int x, int y, int w, int h,
                                   int view_width, int view_height,
                                   int srcwidth, int srcheight,
                                   int pixel_size,
                                   int component_src_order,
                                   int component_count,
                                   boolean isTransparent) {
        // Passes this image as the source entry of the new sub-image, with all region and layout
        // arguments unchanged.
        return new AndroidImage(this, x, y, w, h, view_width, view_height,
                                srcwidth, srcheight,
                                pixel_size, component_src_order,
                                component_count, isTransparent);
    }

	@Override
	public final void invalidate() {
    }

    @Override
	public Graphics getGraphics() {

		// Created lazily on first call and cached, so later calls return the same Graphics for
		// this image.
		if (graphics == null) {
			graphics = AndroidGraphics.create(this);
		}

		return graphics;
	}

	// PRIVATE METHODS

	private final native void createImmutableImage(final int[] rgb,
            final int width, final int height,
            final int w, final int h, final int progress,
            boolean processAlpha);

	private final native void createImmutableSubImage(CacheEntry image, int x, int y,
			int w, int h, int view_width, int view_height, int srcwidth,
			int srcheight, int pixel_size,
			int component_src_order, int component_count, boolean isTransparent);

	private final native void createMutableImage(int width, int height);

	private native void updateBuffer(byte[] buffer);

	@Override
	public native int getHeight();

	@Override
	public native int getWidth();

	@Override
	public native int getUsage();

    private static native void nativeStaticInit();

    static {
        // Runs once when the class is loaded, before any constructor can call the native create
        // methods.
        nativeStaticInit();
    }

    @Override
    protected native void finalize();

}
