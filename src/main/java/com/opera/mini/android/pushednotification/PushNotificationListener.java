/*
 * Callbacks for a changed notification count or enabled status.
 */
package com.opera.mini.android.pushednotification;

public interface PushNotificationListener {
    void onCountChanged(int count);

    void onEnabledChanged(int status);
}
