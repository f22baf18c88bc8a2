package com.opera.mini.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.opera.mini.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unnamed.AppContext;

/**
 * What the app knows of its device, screen and network.
 */
public final class AppInfoProvider {
    /** The screen's metrics, read when the main activity is set up. */
    public static DisplayMetrics displayMetrics;

    private static String currentUrl;

    private AppInfoProvider() {
    }

    /**
     * Reads the activity's display metrics and stores the first run time once.
     */
    public static void setup(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
        AppUtils.densityDpi = displayMetrics.densityDpi;
        SharedPreferences prefs = getPreferences();
        if (!prefs.contains("firstRunTime")) {
            prefs.edit().putString("firstRunTime", String.valueOf(System.currentTimeMillis()))
                    .commit();
        }
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
    }

    /**
     * Remembers the URL last opened, for crash reports.
     */
    public static void recordUrl(String url) {
        currentUrl = url;
    }

    /**
     * The URL last opened, or null before any.
     */
    public static String getCurrentUrl() {
        return currentUrl;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * True when a network is up and connected.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True when a network is available, even if it is still connecting.
     */
    public static boolean isReady(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isAvailable();
    }

    static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The file's MD5 as 32 lower-case hex digits, or null when the file cannot be read.
     */
    public static String computeMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest.digest()) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } finally {
            AppUtils.closeQuietly(in);
        }
    }
}
