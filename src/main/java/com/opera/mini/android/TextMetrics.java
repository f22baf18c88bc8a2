/*
 * Wraps an Android TextPaint as the engine's Font and answers its height and width queries. create
 * maps a style code to a typeface family, face bits to bold, italic and underline, and sets the
 * size; the constructor then caches the font metrics and a line height. addLineHeight adjusts the
 * line height, which getLineHeight and getAdjustedHeight return, while getHeight keeps the
 * unadjusted value. Widths are rounded pixels, summed per character when the emoji flag is set and
 * otherwise measured as one run.
 */
package com.opera.mini.android;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class TextMetrics implements com.opera.mini.Font {

    private TextPaint paint;

    private Paint.FontMetricsInt metrics;

    private int lineHeight;

    private int fontFamily;

    private boolean measureByChar;
    /**
     * Two chars hold any code point, including a surrogate pair; the array is shared by all
     * instances.
     */
    private static char[] codePointBuffer = new char[2];

    private TextMetrics(TextPaint paint, boolean measureByChar,
                        int fontFamily) {
        this.paint = paint;
        this.measureByChar = measureByChar;
        this.fontFamily = fontFamily;
        this.metrics = paint.getFontMetricsInt();
        // Raises the cached top by one pixel; this shows only through getFontMetrics, since
        // heights use ascent, descent and leading.
        metrics.top -= 1;
        // With ascent -12, descent 3 and leading 0, the line height is 15.
        this.lineHeight = metrics.descent - metrics.ascent + metrics.leading;
    }

    /**
     * The font's own height, without the adjustments addLineHeight makes.
     */
    @Override
    public final int getHeight() {
        return metrics.descent - metrics.ascent + metrics.leading;
    }

    @Override
    public final int getLineHeight() {
        return lineHeight;
    }

    final int getTextSize() {
        return (int) paint.getTextSize();
    }

    @Override
    public final int measureString(String text) {
        return measureChars(text.toCharArray(), 0, text.length());
    }

    private int measureCodePoint(int codePoint) {
        // toChars writes one or two chars and returns how many.
        final int charCount = Character.toChars(codePoint, codePointBuffer, 0);
        return Math.round(paint.measureText(codePointBuffer, 0, charCount));
    }

    @Override
    public int measureChars(char[] chars, int startOffset, int count) {
        int width = 0;
        // Per-char mode rounds each width before summing: three chars of 5.4 give 15, while one
        // run gives round(16.2) = 16.
        if (measureByChar) {
            for (int i = startOffset; i < startOffset + count; i++) {
                width += measureChar(chars[i]);
            }
        } else {
            width = Math.round(paint.measureText(chars, startOffset, count));
        }
        return width;
    }

    /**
     * Reused by every measureChar call instead of allocating an array per call.
     */
    private char singleCharBuffer[] = new char[1];

    @Override
    public final int measureChar(char character) {
        singleCharBuffer[0] = character;
        return Math.round(paint.measureText(singleCharBuffer, 0, 1));
    }

    @Override
    public final int getAscent() {
        // Ascent is negative above the baseline, so negating it yields a positive height.
        return -metrics.ascent;
    }

    public final TextPaint getPaint() {
        return paint;
    }

    public final Paint.FontMetricsInt getFontMetrics() {
        return metrics;
    }

    @Override
    public final boolean isItalic() {
        return paint.getTypeface().isItalic();
    }

    @Override
    public final boolean isBold() {
        return paint.getTypeface().isBold();
    }

    @Override
    public final boolean isMonospace() {
        // fontFamily holds the style code create received, so 32 and 128 match its monospace and
        // serif cases.
        return fontFamily == 32;
    }

    @Override
    public final boolean isSerif() {
        return fontFamily == 128;
    }

    public final void addLineHeight(int lineHeightDifference) {
        // Cumulative; a negative difference shrinks the line height.
        lineHeight += lineHeightDifference;
    }

    @Override
    public final int getAdjustedHeight() {
        return lineHeight;
    }

    @Override
    public final int getLeading() {
        // Always 0, even though the line height already includes the font's leading.
        return 0;
    }

    @Override
    public final String getFamilyName() {
        return isMonospace() ? "monospace" : isSerif() ? "serif" : "sans";
    }

    static TextMetrics create(int style, int face, int size, boolean emoji) {
        TextPaint paint = new TextPaint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        Typeface typeface;
        // 32 selects the monospace family, 128 the serif family
        switch (style) {
            case 32:
                typeface = Typeface.MONOSPACE;
                break;
            case 128:
                typeface = Typeface.SERIF;
                break;
            default:
                typeface = Typeface.DEFAULT;
                break;
        }
        int androidFontStyle = Typeface.NORMAL;
        // Face bits combine: face 3 sets both BOLD and ITALIC, and bit 4 adds underline on the
        // paint.
        if ((face & 1) != 0) {
            androidFontStyle |= Typeface.BOLD;
        }
        if ((face & 2) != 0) {
            androidFontStyle |= Typeface.ITALIC;
        }
        if ((face & 4) != 0) {
            paint.setUnderlineText(true);
        }
        typeface = Typeface.create(typeface, androidFontStyle);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        // The emoji flag becomes per-character measuring, and the style code becomes the stored
        // family.
        return new TextMetrics(paint, emoji, style);
    }

}
