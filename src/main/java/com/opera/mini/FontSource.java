/*
 * Hands out fonts by type, style and size, along with a default font and the scale for each size
 * class.
 */
package com.opera.mini;

public interface FontSource {
   /**
    * The screen class's scale in percent for size class 0 to 2.
    */
   int getScale(int desiredSize);

   Font getFont(int type, int style, int size);

   void resetSizes();

   Font getDefaultFont();
}
