/*
 * Callback through which kept file store data is written out at shutdown.
 */
package com.opera.mini.android;

/**
 * Writes out what was kept for the file store; the activity calls it before the process ends.
 */
public interface StorageFlusher {
    void flush();
}
