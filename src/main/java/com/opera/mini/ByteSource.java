package com.opera.mini;

public interface ByteSource {
    boolean fill(byte[] buffer, int offset, int length);

    int available();

    int position();
}
