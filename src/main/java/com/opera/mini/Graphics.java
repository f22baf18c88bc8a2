/*
 * Drawing surface for text, lines, rectangles, gradients, raw pixels and CacheEntry images, each
 * call taking explicit int colours, plus a clip rectangle. AndroidApplication.paint reads the clip
 * back through the four getters and hands it, with this object, to native painting.
 */
package com.opera.mini;

public interface Graphics {
   void drawChar(char ch, int x, int y, Font font, int color);

   void drawRect(int x, int y, int width, int height, int color);

   void drawRoundRect(int x, int y, int width, int height, int radius, int color);

   void drawGradient(int x, int y, int width, int height, int startColor, int endColor, int direction);

   void drawText(int position, char[] text, int offset, int length, int x, int y, int width, boolean bold, int color, int style, int flags);

   void drawSprite(CacheEntry image, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, int width, int height, int transform);

   void drawSpriteTransformed(CacheEntry image, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, int width, int height, int transform, int anchor, int alpha);

   void drawChars(char[] chars, int offset, int length, int x, int y, Font font, int color);

   void drawPixels(int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha);

   void drawLine(int x1, int y1, int x2, int y2, int color);

   void clipRect(int x, int y, int width, int height);

   void drawImage(CacheEntry image, int x, int y);

   void drawImageRegionTiled(CacheEntry image, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y, int width, int height);

   void drawImageTiled(CacheEntry image, int x, int y, int width, int height, int offsetX, int offsetY);

   void drawRegion(CacheEntry image, int srcX, int srcY, int width, int height, int x, int y);

   void drawString(String text, int x, int y, Font font, int color);

   void fillRect(int x, int y, int width, int height, int color);

   void fillRectAlpha(int x, int y, int width, int height, int color);

   /**
    * Together with getClipWidth, getClipX and getClipY, this is read on each
    * AndroidApplication.paint call to pass the clip rectangle to native code.
    */
   int getClipHeight();

   int getClipWidth();

   int getClipX();

   int getClipY();

   void setClip(int x, int y, int width, int height);
}
