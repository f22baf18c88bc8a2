package com.opera.mini;

/**
 * Inflates the page data that a Debug request delivers.
 */
public interface Decoder {
    void init();

    void end();

    int getBytesRead();

    void setInput(byte[] buf, int off, int length);

    void setInputSource(Debug source);

    void setWindow(byte[] window);
}
