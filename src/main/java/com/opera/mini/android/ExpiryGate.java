/*
 * Lazily creates one shared instance whose only state is a flag comparing the clock, in
 * milliseconds since the epoch, against a fixed cutoff.
 */
package com.opera.mini.android;

public final class ExpiryGate {
    private static ExpiryGate instance;
    // Evaluated once, when the singleton is created
    private final boolean beforeCutoff = System.currentTimeMillis() < 1402675199000L;

    private ExpiryGate() {
    }

    public static ExpiryGate getInstance() {
        if (instance == null) {
            instance = new ExpiryGate();
        }
        return instance;
    }

    protected final boolean isBeforeCutoff() {
        return this.beforeCutoff;
    }
}
