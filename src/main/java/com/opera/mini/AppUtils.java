package com.opera.mini;

import java.io.Closeable;
import java.io.IOException;

/**
 * Process-wide flags and small helpers shared by the browser core and the Android side.
 */
public final class AppUtils {
    /** Set by MainActivity at creation. */
    public static boolean isTablet;
    public static boolean touchMode;
    public static boolean keyboardMode;
    public static boolean isMainLaunch;

    /** Screen density in dots per inch, set when the activity reads its display metrics. */
    public static int densityDpi;

    public static boolean smallScreenMode;
    public static boolean sessionActive;
    public static boolean proxyMode;
    public static boolean checkKeyExpiry;
    public static boolean disableCache;
    public static int startupStage;

    /** Bit 1: failed downloads wait for the network to come back instead of failing. */
    public static int flags;

    /** The client id the server gave; null until one is known. */
    public static String clientId;

    private AppUtils() {
    }

    /**
     * Closes the stream or connection; null is allowed and a failure to close is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Sleeps for the given time; an interrupt ends the sleep early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * The client id, or the given default while none is known.
     */
    public static String getValue(String defaultValue) {
        return clientId != null ? clientId : defaultValue;
    }

    public static Object getSystemProperty(String key) {
        return System.getProperty(key);
    }

    /**
     * Runs the task on a new background thread.
     */
    public static void runAsync(Runnable task) {
        new Thread(task).start();
    }

    /**
     * Trims the URL and gives it "http://" when it names no scheme, for example "example.com/a"
     * becomes "http://example.com/a".
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        int colon = url.indexOf(':');
        int slash = url.indexOf('/');
        if (colon <= 0 || (slash >= 0 && slash < colon)) {
            url = (url.startsWith("//") ? "http:" : "http://") + url;
        }
        return url;
    }

    /**
     * True when the rectangle (x1, y1, w1, h1) overlaps the rectangle (x2, y2, w2, h2); rectangles
     * that only touch do not overlap.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * True for characters of right-to-left scripts such as Hebrew and Arabic.
     */
    public static boolean isRightToLeft(char c) {
        byte direction = Character.getDirectionality(c);
        return direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }
}
