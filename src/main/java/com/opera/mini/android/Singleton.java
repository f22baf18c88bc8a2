/*
 * Creates its single instance lazily, and the synchronized accessor makes concurrent first calls
 * share one object.
 */
package com.opera.mini.android;

public final class Singleton {
    private static Singleton instance;

    private Singleton() {
    }

    public static synchronized Singleton getInstance() {
        if (instance == null) {
            instance = new Singleton();
        }
        return instance;
    }

}
