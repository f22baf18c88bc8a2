/*
 * Keeps the main activity in a static field between register and unregister. While it is set,
 * handleResult passes the result's data URI, as a string, to the platform's navigate. Results
 * without data are dropped, and the request code is a fixed constant.
 */
package com.opera.mini.android;

import android.content.Intent;

import com.opera.mini.Application;

/**
 * Results of activities the main activity starts for the browser: the result's URI is opened.
 */
final class ActivityResultHelper {
    private static final int REQUEST_CODE = 0x4d42;
    private static MainActivity activity;

    static void register(MainActivity main) {
        activity = main;
    }

    static void unregister() {
        activity = null;
    }

    static int getRequestCode() {
        return REQUEST_CODE;
    }

    /** Opens the URI the result carries, while the activity is registered. */
    static void handleResult(Intent data) {
        if (activity != null && data != null && data.getData() != null) {
            Application.platform.navigate(data.getDataString());
        }
    }
}
