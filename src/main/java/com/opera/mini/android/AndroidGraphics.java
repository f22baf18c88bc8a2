/*
 * Draws the browser's graphics calls onto a Canvas wrapped around one bitmap. Each instance makes
 * a base canvas save in its constructor, so setClip can restore to the unclipped canvas and apply
 * a fresh clip. clipRect narrows the recorded clip and then goes through setClip. Outline and fill
 * calls share one Paint whose style, color and shader are reset on each use, while text uses the
 * Paint its font carries. forceRender draws a document into a cache entry's bitmap, and a static
 * switch can limit it to the part that fits.
 */
package com.opera.mini.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.CacheEntry;
import com.opera.mini.Font;
import com.opera.mini.Graphics;
import com.opera.mini.LogicalDocument;

/**
 * Graphics over a bitmap: the frame of the main view, or an image's own bitmap. Images drawn
 * into it are drawn from their bitmaps.
 */
final class AndroidGraphics implements Graphics {
    /** While set, a forced render draws only the document's viewport. */
    private static boolean renderViewportOnly;

    final Bitmap bitmap;
    private final Canvas canvas;
    /**
     * Shared by all outline, fill and gradient calls; each call resets what it uses, so no setting
     * carries over from an earlier call.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Current clip in bitmap pixels, kept alongside the canvas because setClip restores the canvas
     * to its unclipped state.
     */
    private final Rect clip = new Rect();

    AndroidGraphics(Bitmap bitmap) {
        this.bitmap = bitmap;
        canvas = new Canvas(bitmap);
        // setClip restores to this base save; without it, the first restore in setClip would
        // underflow the canvas save stack.
        canvas.save();
        setClip(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /** The Graphics of an image, over a bitmap of the image's size. */
    static Graphics create(AndroidImage image) {
        return new AndroidGraphics(Bitmap.createBitmap(image.getWidth(), image.getHeight(),
                Bitmap.Config.ARGB_8888));
    }

    static void setRenderViewportOnly(boolean viewportOnly) {
        renderViewportOnly = viewportOnly;
    }

    /**
     * Renders the region of the document (or nothing, for none) at the scale in percent into the
     * target image; the target is cleared first. Only the region's visible part is rendered
     * while renderViewportOnly is set.
     */
    static void forceRender(LogicalDocument document, int scale, int x, int y, int width,
            int height, BreamVM vm, int targetRef) {
        // The target object must be a cache entry whose graphics is an AndroidGraphics, or the
        // casts throw ClassCastException.
        AndroidGraphics g = (AndroidGraphics) ((CacheEntry) vm.loadObject(targetRef)).getGraphics();
        g.bitmap.eraseColor(0);
        if (document == null) {
            return;
        }
        g.canvas.save();
        g.canvas.scale(scale / 100f, scale / 100f);
        if (renderViewportOnly) {
            // Scale is in percent. The area is limited to what fits the bitmap in document units:
            // a 480-pixel bitmap at 150 percent gives 320. A scale of 0 or less divides by 1
            // instead.
            width = Math.min(width, g.bitmap.getWidth() * 100 / Math.max(scale, 1));
            height = Math.min(height, g.bitmap.getHeight() * 100 / Math.max(scale, 1));
        }
        document.getDocument().render(g, x, y, width, height);
        g.canvas.restore();
    }

    private static Bitmap bitmapOf(CacheEntry image) {
        return ((AndroidGraphics) image.getGraphics()).bitmap;
    }

    private Paint fill(int color) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    private Paint stroke(int color) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        paint.setColor(color);
        return paint;
    }

    private static Paint textPaint(Font font, int color) {
        // The font must be a TextMetrics; its Paint is shared, so this sets the color on the
        // font's own Paint.
        Paint p = ((TextMetrics) font).getPaint();
        p.setColor(color);
        return p;
    }

    public void drawChar(char ch, int x, int y, Font font, int color) {
        drawChars(new char[] { ch }, 0, 1, x, y, font, color);
    }

    public void drawChars(char[] chars, int offset, int length, int x, int y, Font font, int color) {
        // y is the top of the line; the text is drawn on its baseline.
        canvas.drawText(chars, offset, length, x, y + font.getAscent(), textPaint(font, color));
    }

    public void drawString(String text, int x, int y, Font font, int color) {
        canvas.drawText(text, x, y + font.getAscent(), textPaint(font, color));
    }

    public void drawText(int position, char[] text, int offset, int length, int x, int y, int width,
            boolean bold, int color, int style, int flags) {
        Font font = FontCache.getInstance().getFont(style, bold ? 1 : 0, position);
        int advance = font.measureChars(text, offset, length);
        // flags 1 centres the text in width, 2 right-aligns it.
        int left = (flags & 1) != 0 ? x + (width - advance) / 2 : (flags & 2) != 0 ? x + width - advance : x;
        drawChars(text, offset, length, left, y, font, color);
    }

    public void drawRect(int x, int y, int width, int height, int color) {
        canvas.drawRect(x, y, x + width, y + height, stroke(color));
    }

    public void drawRoundRect(int x, int y, int width, int height, int radius, int color) {
        canvas.drawRoundRect(new RectF(x, y, x + width, y + height), radius, radius, stroke(color));
    }

    public void drawGradient(int x, int y, int width, int height, int startColor, int endColor,
            int direction) {
        // direction 0 runs top to bottom, anything else left to right.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(x, y, direction == 0 ? x : x + width,
                direction == 0 ? y + height : y, startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawRect(x, y, x + width, y + height, paint);
        paint.setShader(null);
    }

    public void drawLine(int x1, int y1, int x2, int y2, int color) {
        canvas.drawLine(x1, y1, x2, y2, stroke(color));
    }

    public void fillRect(int x, int y, int width, int height, int color) {
        // Forces the alpha byte to opaque: 0x00FF0000 draws as solid red here, while fillRectAlpha
        // would draw it fully transparent.
        canvas.drawRect(x, y, x + width, y + height, fill(color | 0xff000000));
    }

    public void fillRectAlpha(int x, int y, int width, int height, int color) {
        canvas.drawRect(x, y, x + width, y + height, fill(color));
    }

    public void drawPixels(int[] rgb, int offset, int scanLength, int x, int y, int width,
            int height, boolean processAlpha) {
        // Copies the pixels into a temporary bitmap on every call; scanLength is the row stride in
        // rgb, and the bitmap is recycled once drawn.
        Bitmap pixels = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels.setPixels(rgb, offset, scanLength, 0, 0, width, height);
        pixels.setHasAlpha(processAlpha);
        canvas.drawBitmap(pixels, x, y, null);
        pixels.recycle();
    }

    public void drawImage(CacheEntry image, int x, int y) {
        canvas.drawBitmap(bitmapOf(image), x, y, null);
    }

    public void drawRegion(CacheEntry image, int srcX, int srcY, int width, int height, int x, int y) {
        canvas.drawBitmap(bitmapOf(image), new Rect(srcX, srcY, srcX + width, srcY + height),
                new Rect(x, y, x + width, y + height), null);
    }

    public void drawSprite(CacheEntry image, int srcX, int srcY, int srcWidth, int srcHeight, int x,
            int y, int width, int height, int transform) {
        drawSpriteTransformed(image, srcX, srcY, srcWidth, srcHeight, x, y, width, height,
                transform, 0, 255);
    }

    /**
     * transform is the rotation in quarter turns (bits 0-1) with bit 2 for a horizontal mirror;
     * anchor 1 centres the sprite on x, y; alpha 0-255.
     */
    public void drawSpriteTransformed(CacheEntry image, int srcX, int srcY, int srcWidth,
            int srcHeight, int x, int y, int width, int height, int transform, int anchor, int alpha) {
        Bitmap source = Bitmap.createBitmap(bitmapOf(image), srcX, srcY, srcWidth, srcHeight);
        Matrix matrix = new Matrix();
        matrix.postScale((transform & 4) != 0 ? -1 : 1, 1, srcWidth / 2f, srcHeight / 2f);
        matrix.postRotate(90 * (transform & 3), srcWidth / 2f, srcHeight / 2f);
        RectF bounds = new RectF(0, 0, srcWidth, srcHeight);
        // Maps the source rectangle through the mirror and rotation to find its new bounds.
        // Example: a 20x10 source with transform 1 gives bounds 10 wide and 20 high.
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        // Scales the rotated bounds to the target size, so width and height describe the output
        // after rotation.
        matrix.postScale(width / bounds.width(), height / bounds.height());
        // Anchor 1 example: a 40x20 sprite at 100, 50 gets its top-left corner at 80, 40.
        matrix.postTranslate(anchor == 1 ? x - width / 2 : x, anchor == 1 ? y - height / 2 : y);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setAlpha(alpha);
        canvas.drawBitmap(source, matrix, p);
    }

    public void drawImageTiled(CacheEntry image, int x, int y, int width, int height, int offsetX,
            int offsetY) {
        Bitmap tile = bitmapOf(image);
        // The tile grid starts offsetX and offsetY before x and y, and the area grows by the same
        // amounts, so it still ends at x + width and y + height.
        drawImageRegionTiled(image, 0, 0, tile.getWidth(), tile.getHeight(), x - offsetX, y - offsetY,
                width + offsetX, height + offsetY);
    }

    public void drawImageRegionTiled(CacheEntry image, int srcX, int srcY, int srcWidth,
            int srcHeight, int x, int y, int width, int height) {
        canvas.save();
        // The clip keeps partial tiles at the right and bottom edges inside the area; save and
        // restore remove it afterwards.
        canvas.clipRect(x, y, x + width, y + height);
        for (int ty = y; ty < y + height; ty += srcHeight) {
            for (int tx = x; tx < x + width; tx += srcWidth) {
                drawRegion(image, srcX, srcY, srcWidth, srcHeight, tx, ty);
            }
        }
        canvas.restore();
    }

    public void clipRect(int x, int y, int width, int height) {
        Rect next = new Rect(x, y, x + width, y + height);
        // The new clip is the intersection with the current one; with no overlap it becomes empty
        // and nothing draws. Example: a clip of 0,0,100,100 and a call with 50,50,100,100 give
        // 50,50,50,50.
        if (!next.intersect(clip)) {
            next.setEmpty();
        }
        setClip(next.left, next.top, next.width(), next.height());
    }

    public void setClip(int x, int y, int width, int height) {
        clip.set(x, y, x + width, y + height);
        // Returning to the base save drops the old clip, so this call replaces the clip rather
        // than narrowing it; saving again lets the next call do the same.
        canvas.restore();
        canvas.save();
        canvas.clipRect(clip, Region.Op.INTERSECT);
    }

    public int getClipX() {
        return clip.left;
    }

    public int getClipY() {
        return clip.top;
    }

    public int getClipWidth() {
        return clip.width();
    }

    public int getClipHeight() {
        return clip.height();
    }
}
