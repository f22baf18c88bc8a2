/*
 * Gathers device facts into static fields once init has run, and answers the script's questions
 * about the display, the default web browser and the soft keypad. init needs MainActivity.instance
 * to be set, and it must run before the dpi getters, which read the stored DisplayMetrics. The
 * browser methods all query the package manager with the same web-link intent, so they agree on
 * which apps count as browsers. Usage events all go to one shared counter.
 */
package com.opera.mini.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import unnamed.DeviceInfo;

/**
 * The device facts the platform reads (display, density and size names, SDK level), the default
 * browser, and the script's usage counts.
 */
final class PlatformUtils {
    /**
     * Set by init; the dpi getters read it, so they need init to have run first.
     */
    static DisplayMetrics displayMetrics;
    static int sdkInt;
    /** Density bucket of the display: ldpi, mdpi, hdpi, xhdpi, xxhdpi or xxxhdpi. */
    static String densityName;
    /** Size class of the screen: small, normal, large or xlarge. */
    static String sizeName;

    /**
     * One counter shared by every recordEvent call, keyed by kind and value.
     */
    private static final StatsCounter usage = new StatsCounter("usage");

    private PlatformUtils() {
    }

    /** Reads the display and device facts of the running activity. */
    static void init() {
        Context context = MainActivity.instance;
        displayMetrics = context.getResources().getDisplayMetrics();
        sdkInt = Build.VERSION.SDK_INT;
        int dpi = displayMetrics.densityDpi;
        // Each bucket takes the densities up to its platform threshold. For example, 320 dpi gives
        // xhdpi, 400 dpi gives xxhdpi, and a tvdpi screen of 213 gives hdpi. Anything above the
        // xxhigh threshold is xxxhdpi.
        densityName = dpi <= DisplayMetrics.DENSITY_LOW ? "ldpi"
                : dpi <= DisplayMetrics.DENSITY_MEDIUM ? "mdpi"
                : dpi <= DisplayMetrics.DENSITY_HIGH ? "hdpi"
                : dpi <= DisplayMetrics.DENSITY_XHIGH ? "xhdpi"
                : dpi <= DisplayMetrics.DENSITY_XXHIGH ? "xxhdpi" : "xxxhdpi";
        // Only the size bits of screenLayout are compared. An undefined size falls to default and
        // is named normal.
        switch (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sizeName = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sizeName = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sizeName = "xlarge";
                break;
            default:
                sizeName = "normal";
        }
    }

    static float getXDpi() {
        return displayMetrics.xdpi;
    }

    static float getYDpi() {
        return displayMetrics.ydpi;
    }

    /** The id this client is known by to the servers. */
    static String getClientId() {
        return DeviceInfo.getStoredId();
    }

    private static Intent browseIntent() {
        // A view of a bare http URL in the browsable category is what a tapped web link sends, so
        // the apps that resolve it are the browsers.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }

    /** The package that opens web links without asking, or null when the user is asked. */
    static String getDefaultBrowser() {
        // With MATCH_DEFAULT_ONLY and no default chosen, the platform resolves to its own chooser,
        // whose package is android, so that answer means there is no default.
        ResolveInfo info = MainActivity.instance.getPackageManager().resolveActivity(
                browseIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null
                || "android".equals(info.activityInfo.packageName)) {
            return null;
        }
        return info.activityInfo.packageName;
    }

    /** True when some browser opens web links without asking: it must be cleared before another is chosen. */
    static boolean isDefaultBrowser() {
        return getDefaultBrowser() != null;
    }

    /** True when this client is among the apps that open web links, so it can be the default. */
    static boolean isSupported() {
        // Every activity that can open a web link is listed. This app counts when any of them lies
        // in its own package.
        for (ResolveInfo info : MainActivity.instance.getPackageManager().queryIntentActivities(
                browseIntent(), 0)) {
            if (MainActivity.instance.getPackageName().equals(
                    info.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the settings of the default browser, where the user clears its default. */
    static void requestDefaultBrowser() {
        // The details page is that of the package getDefaultBrowser gives at this moment, so this
        // should be called when isDefaultBrowser is true.
        MainActivity.instance.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getDefaultBrowser(), null)));
    }

    static void showKeypad() {
        InputMethodManager manager = (InputMethodManager) MainActivity.instance
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keypad up until it is hidden on purpose. Because this is a toggle,
        // a second call hides a keypad that is already shown.
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /** Counts a usage event of the script by its kind and value. */
    static void recordEvent(int kind, int value) {
        // The key joins both numbers, so each pair has its own count; for example, kind 3 and
        // value 7 count under "3:7".
        usage.increment(kind + ":" + value);
    }
}
