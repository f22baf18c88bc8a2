/*
 * Shows a pushed message as a system notification and checks what DisplayNotificationService does
 * when started with each of its two boolean extras. Each step cancels the posted notifications
 * first, so the next check sees only what the service itself posts. The second test turns the
 * system notification preference off and expects nothing to be posted.
 */
package com.opera.mini.android.pushednotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.opera.mini.android.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 26: the pushed message's notification, and the service's two extras. */
@RunWith(RobolectricTestRunner.class)
public class DisplayNotificationServiceTest {
    /**
     * Application context that the notifier and the service are handed.
     */
    private Context context;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The Robolectric shadow records every notification posted through the manager, keyed by
        // id.
        notifications = shadowOf(manager);
    }

    @Test
    public void messageIsShownAndTheExtrasClearOrRepostIt() {
        Notifier.show(context, "News", "Read this", "http://news.example/a");
        Notification shown = notifications.getNotification(Notifier.NOTIFICATION_ID);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one wrapped in the notification's PendingIntent, so its URL and
        // extra are exactly what a tap would deliver.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("http://news.example/a", open.getDataString());
        assertTrue(open.getBooleanExtra("fromOperaNotification", false));
        // Clearing here means the later lookup of NOTIFICATION_ID can only find a notification the
        // service posts again.
        manager.cancelAll();

        start("CNM.EXTRA_NETWORK_CHANGED_RUN");
        // Starting the service with this extra posts the message again, and its number is 1 for
        // the one message shown.
        assertEquals(1, notifications.getNotification(Notifier.NOTIFICATION_ID).number);
        manager.cancelAll();

        start("CNM.EXTRA_CLEAR_FLAG");
        // The clear extra brings the stored notification count down to 0.
        assertEquals(0, PushNotificationPrefs.getNotificationCount());
        start("CNM.EXTRA_NETWORK_CHANGED_RUN");
        // With the count at 0, the same network-changed start no longer posts anything.
        assertNull(notifications.getNotification(Notifier.NOTIFICATION_ID));
    }

    @Test
    public void nothingIsShownWhenSystemNotificationsAreOff() {
        Preferences.saveBoolean(context, "systemNotificationEnabled", false);
        Notifier.show(context, "News", "Read this", "http://news.example/a");
        assertEquals(0, notifications.size());
    }

    /**
     * Builds a fresh service for each call with an intent carrying only this extra set to true,
     * then runs onCreate and a single start command (flags 0, start id 1).
     */
    private void start(String extra) {
        Robolectric.buildService(DisplayNotificationService.class,
                new Intent(context, DisplayNotificationService.class).putExtra(extra, true))
                .create().startCommand(0, 1);
    }
}
