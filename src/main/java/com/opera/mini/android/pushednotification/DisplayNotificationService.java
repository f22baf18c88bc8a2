/*
 * Short-lived service that acts on the flags in its start intent and then stops itself.
 */
package com.opera.mini.android.pushednotification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.opera.mini.android.Preferences;

/**
 * Keeps the pushed-message notification in step with the browser: CNM.EXTRA_CLEAR_FLAG (the
 * browser came to the front) marks the kept message seen; CNM.EXTRA_NETWORK_CHANGED_RUN (the
 * network changed) posts an unseen message again.
 */
public class DisplayNotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no flags, so the service just stops.
        if (intent != null) {
            if (intent.getBooleanExtra("CNM.EXTRA_CLEAR_FLAG", false)) {
                Preferences.saveLong(this, "notificationCount", 0);
            }
            if (intent.getBooleanExtra("CNM.EXTRA_NETWORK_CHANGED_RUN", false)
                    && PushNotificationPrefs.getNotificationCount() > 0) {
                Notifier.post(this);
            }
        }
        // stopSelf with the start id stops the service only if no newer start request has come in
        // meanwhile. START_NOT_STICKY keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
