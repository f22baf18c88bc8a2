/*
 * Thin wrappers over platform calls from API level 4, reading the ABI and the screen size class
 * from the shared application context and narrowing an intent to one package.
 */
package com.opera.mini.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;

import unnamed.AppContext;

/**
 * Platform calls that need API level 4.
 */
public final class Api4Utils {
    private Api4Utils() {
    }

    public static String getAbi() {
        return Build.CPU_ABI;
    }

    /**
     * The screen size class: 1 small, 2 normal, 3 large, 4 extra large, 0 undefined.
     */
    public static int getScreenClass() {
        return AppContext.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Limits the intent to activities of the package, dropping any component it names.
     */
    public static void restrictToPackage(Intent intent, String pkg) {
        // setComponent returns the same intent, so the chain first clears any explicit target and
        // setPackage then limits resolution to the package.
        intent.setComponent(null).setPackage(pkg);
    }
}
