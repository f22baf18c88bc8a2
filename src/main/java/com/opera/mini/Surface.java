package com.opera.mini;

public interface Surface {
   /**
    * The screen class's scale in percent for size class 0 to 2.
    */
   int getScale(int desiredSize);

   Element elementFor(int type, int style, int size);

   void resetSizes();

   Element getImage();
}
