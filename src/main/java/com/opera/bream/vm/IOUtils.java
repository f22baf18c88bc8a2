/*
 * Adds native UTF-8 decoding helpers to Utf8Codec; its decodeChars relies on two of them.
 */
package com.opera.bream.vm;

public class IOUtils extends Utf8Codec {
    public static native int decodeUTF8(byte[] src, int offset);

    public static native int decodeUTF8(byte[] src, int offset, char[] dst, int count, int c);

    public static native int getUTF8CharLength(int c);
}
