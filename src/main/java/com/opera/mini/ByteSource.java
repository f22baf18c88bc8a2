/*
 * Interface for decoding a byte range with a success flag, plus width and position getters.
 */
package com.opera.mini;

public interface ByteSource {
    boolean decode(byte[] data, int offset, int length);

    int getWidth();

    int position();
}
