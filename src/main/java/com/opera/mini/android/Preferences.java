/*
 * Reads and writes single values in one shared-preferences file opened in multi-process mode.
 * Saves use commit, which writes synchronously and whose result is ignored, and saves do not catch
 * exceptions. Loads swallow any exception, such as a stored value of another type, and return the
 * default instead.
 */
package com.opera.mini.android;

import android.content.Context;
import android.content.SharedPreferences;

public final class Preferences {
    public static void saveBoolean(Context context, String key, boolean value) {
        // Every method repeats this file name and mode; changing one alone would split its reads
        // or writes from the rest.
        final SharedPreferences.Editor editor = context.getSharedPreferences(
                "nhorizon_display_notification_prefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void saveString(Context context, String key,
            String value) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(
                "nhorizon_display_notification_prefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void saveLong(Context context, String key, long value) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(
                "nhorizon_display_notification_prefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static boolean loadBoolean(Context context, String key,
            boolean defaultValue) {
        // The default is preset so that an exception thrown while opening the file still returns
        // it rather than propagating.
        boolean result = defaultValue;
        try {
            final SharedPreferences pre = context.getSharedPreferences(
                    "nhorizon_display_notification_prefs", Context.MODE_MULTI_PROCESS);
            result = pre.getBoolean(key, defaultValue);
        } catch (Exception ignored) {
        }
        return result;
    }

    public static String loadString(Context context, String key,
            String defaultValue) {
        String result = defaultValue;
        try {
            final SharedPreferences pre = context.getSharedPreferences(
                    "nhorizon_display_notification_prefs", Context.MODE_MULTI_PROCESS);
            result = pre.getString(key, defaultValue);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Unlike the other loaders, this one takes no caller default: a missing key or any failure
     * yields 0.
     */
    public static long loadLong(Context context, String key) {
        long result = 0;
        try {
            final SharedPreferences pre = context.getSharedPreferences(
                    "nhorizon_display_notification_prefs", Context.MODE_MULTI_PROCESS);
            result = pre.getLong(key, 0);
        } catch (Exception ignored) {
        }
        return result;
    }
}
