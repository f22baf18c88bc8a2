package com.opera.mini.android;

public final class Singleton {
    private static Singleton instance;

    private Singleton() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized Singleton getInstance() {
        Singleton result;
        if (instance == null) {
            result = new Singleton();
            instance = result;
        }
        return instance;
    }

}
