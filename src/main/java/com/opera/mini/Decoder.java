/*
 * An inflater for page data, fed by buffers or by a PageConnection, with an optional preset
 * window.
 */
package com.opera.mini;

/**
 * Inflates the page data that a PageConnection delivers.
 */
public interface Decoder {
    void init();

    void end();

    int getBytesRead();

    void setInput(byte[] buf, int off, int length);

    void setInputSource(PageConnection source);

    void setWindow(byte[] window);
}
