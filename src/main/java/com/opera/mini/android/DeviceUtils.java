/*
 * Screen size test read through MainActivity.instance, so it needs the main activity to exist;
 * large counts as well as extra large.
 */
package com.opera.mini.android;

import android.content.res.Configuration;

/**
 * Facts about the device's screen.
 */
final class DeviceUtils {
    private DeviceUtils() {
    }

    /** True for a large or extra-large screen. */
    static boolean isLarge() {
        return (MainActivity.instance.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
