/*
 * Wrappers over API level 9 calls: thread pool timeouts, zlib inflation, the hardware serial and
 * the extra-large screen test, each a single platform call.
 */
package com.opera.mini.android;

import android.content.res.Configuration;
import android.os.Build;

import java.io.InputStream;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.InflaterInputStream;

import unnamed.AppContext;

/**
 * Platform calls that need API level 9.
 */
public final class Api9Utils {
    private Api9Utils() {
    }

    public static void allowCoreThreadTimeOut(ThreadPoolExecutor executor, boolean value) {
        executor.allowCoreThreadTimeOut(value);
    }

    /**
     * Inflates a "deflate" (zlib) encoded body.
     */
    public static InputStream createInflaterStream(InputStream in) {
        // The default Inflater expects the zlib header and trailing checksum, not a raw deflate
        // stream.
        return new InflaterInputStream(in);
    }

    /**
     * The hardware serial number, used as a device id when the phone has none.
     */
    public static String getFallbackId() {
        return Build.SERIAL;
    }

    /**
     * True for an extra large screen.
     */
    public static boolean isTablet() {
        // Only the extra-large class counts; a large screen gives false here, though
        // DeviceUtils.isLarge treats it as large.
        return (AppContext.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
