/*
 * A single callback, checkResume, for work that paused while the network was away.
 */
package com.opera.mini;

/**
 * Work that waits for the network and goes on when it is back.
 */
public interface Resumable {
    void checkResume();
}
