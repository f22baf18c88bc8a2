/*
 * Reads stored push notification settings through the shared application context.
 */
package com.opera.mini.android.pushednotification;

import com.opera.mini.android.Preferences;

import unnamed.AppContext;

public final class PushNotificationPrefs {

    static long getNotificationCount() {
        return Preferences.loadLong(AppContext.getContext(), "notificationCount");
    }

    /**
     * Defaults to true when the setting has never been saved.
     */
    public static boolean isSystemNotificationEnabled() {
        return Preferences.loadBoolean(AppContext.getContext(),
                "systemNotificationEnabled", true);
    }
}
