/*
 * Provides a lazily created instance and four static lifecycle methods whose bodies are empty, so
 * calling any of them has no effect.
 */
package com.opera.mini.android;

public final class StartupHooks {
    private static StartupHooks instance = null;

    public static StartupHooks getInstance() {
        if (instance == null) {
            instance = new StartupHooks();
        }
        return instance;
    }

    public static void init() {
    }

    public static void start() {
    }

    public static void stop() {
    }

    public static void release() {
    }
}
