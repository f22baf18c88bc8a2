package com.opera.mini;

public interface Surface {
   /**
    * Pixels are addressed by a single index, not by x and y.
    */
   int getPixel(int index);

   Element getElementAt(int x, int y, int type);

   void flush();

   Element getImage();
}
