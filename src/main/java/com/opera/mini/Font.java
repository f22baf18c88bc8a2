/*
 * The measurements and style queries the layout needs from a font: its heights, ascent, leading
 * and line height, its style flags and family name, and the widths of a character, a string or
 * count characters of an array starting at offset.
 */
package com.opera.mini;

/**
 * A font as the layout measures and draws text with it.
 */
public interface Font {
   int getHeight();

   boolean isBold();

   boolean isItalic();

   boolean isMonospace();

   boolean isSerif();

   String getFamilyName();

   int getAdjustedHeight();

   int getAscent();

   int getLeading();

   int getLineHeight();

   int measureChar(char character);

   int measureString(String text);

   int measureChars(char[] chars, int offset, int count);
}
