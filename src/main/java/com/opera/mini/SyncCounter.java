/*
 * Counter on the instance monitor: acquire increments, release decrements and wakes waiters, and
 * await waits while the count is nonzero.
 */
package com.opera.mini;

public final class SyncCounter {
    private int count;

    public final synchronized void await() {
        await(0);
    }

    public final synchronized void await(int timeout) {
        while (this.count != 0) {
            AppUtils.waitOn(this, timeout);
            // A positive timeout allows a single wait, so the count may still be nonzero on
            // return.
            if (timeout > 0) {
                return;
            }
        }
    }

    public final synchronized void acquire() {
        ++count;
    }

    public final synchronized void release() {
        --count;
        this.notifyAll();
    }
}
