/*
 * Reads URLs from incoming intents and resolves which activity would handle one, through the
 * package manager of the shared application context.
 */
package com.opera.mini.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import unnamed.AppContext;

public final class IntentUtils {
    private IntentUtils() {
    }

    public static boolean isViewAction(String action) {
        return Intent.ACTION_VIEW.equals(action);
    }

    /**
     * The URL the intent asks to open, without an "operamini:" prefix, or null when it carries none.
     */
    public static String getUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null && url.startsWith("operamini:")) {
            url = url.substring(10);
        }
        return url == null || url.length() == 0 ? null : url;
    }

    /**
     * The class name of the activity that would handle the intent, or null when none would.
     */
    public static String resolveActivityName(Intent intent) {
        // Only activities declaring the default category are matched.
        ResolveInfo info = AppContext.getContext().getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? null : info.activityInfo.name;
    }
}
