package com.opera.mini.android.pushednotification;

import com.opera.mini.android.NotificationPrefs;

import unnamed.AppContext;

public final class PushNotificationPrefs {

    /**
     * The count is read from preferences on every call.
     */
    static long getNotificationCount() {
        return NotificationPrefs.loadLong(AppContext.get(), "notificationCount");
    }

    /**
     * Reports enabled when the preference has never been stored.
     */
    public static boolean isSystemNotificationEnabled() {
        return NotificationPrefs.loadBoolean(AppContext.get(),
                "systemNotificationEnabled", true);
    }
}
