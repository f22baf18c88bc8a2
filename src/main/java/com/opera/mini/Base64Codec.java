/*
 * Thin wrappers over Android's Base64 with fixed flags: encoding never adds line breaks, and
 * decoding takes the default form.
 */
package com.opera.mini;

import android.util.Base64;

/**
 * Standard Base64 (RFC 4648 alphabet with padding), written on one line with no line breaks.
 */
public final class Base64Codec {
    private Base64Codec() {
    }

    /**
     * Encodes the first length bytes of data.
     */
    public static String encode(byte[] data, int length) {
        // Three bytes give four characters; four bytes give eight, ending in "==" padding.
        return Base64.encodeToString(data, 0, length, Base64.NO_WRAP);
    }

    /**
     * Line breaks and other white space in the text are skipped; malformed text throws
     * IllegalArgumentException.
     */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
