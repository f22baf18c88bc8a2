/*
 * Stores a pushed message in the preferences and builds the status-bar notification from those
 * stored values, so post can redraw it later without the original arguments. show writes the
 * title, text and url and raises the unseen count before posting. post reads everything back and
 * always uses one notification id, so a new message replaces the one shown.
 */
package com.opera.mini.android.pushednotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.opera.mini.android.Preferences;
import com.oupeng.mini.classic.R;

/**
 * Shows a pushed message in the status bar; tapping it opens the message's url in the browser.
 * The message is kept and counted as unseen until the browser comes to the front.
 */
public final class Notifier {
    /** MainActivity cancels this id when it resumes. */
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "pushed_notifications";

    public static void show(Context context, String title, String text, String url) {
        Preferences.saveString(context, "notificationTitle", title);
        Preferences.saveString(context, "notificationText", text);
        Preferences.saveString(context, "notificationUrl", url);
        // Reads the current count and writes it back one higher; for example, two unseen messages
        // become 3.
        Preferences.saveLong(context, "notificationCount",
                PushNotificationPrefs.getNotificationCount() + 1);
        post(context);
    }

    /**
     * Posts the kept message, with the unseen count, unless system notifications are turned off.
     */
    static void post(Context context) {
        // When notifications are turned off, the message stays stored and counted, so a later post
        // can still show it.
        if (!PushNotificationPrefs.isSystemNotificationEnabled()) {
            return;
        }
        String url = Preferences.loadString(context, "notificationUrl", null);
        // Without a url the app is simply launched. With one, the view intent is tied to this
        // package, so no other app takes the link.
        Intent intent = TextUtils.isEmpty(url)
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.getPackageName());
        // The extra tells the opened activity that it came from this notification.
        intent.putExtra("fromOperaNotification", true);
        // Needed because the activity is started from outside any task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 means every post reuses one pending intent, and FLAG_UPDATE_CURRENT puts
        // the new url and extras into it. FLAG_IMMUTABLE keeps whoever fires it from changing
        // them.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel. Creating a channel again with an existing id
        // leaves that channel in place.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        String text = Preferences.loadString(context, "notificationText", "");
        // The stored count is a long and is narrowed to int for the badge number. setAutoCancel
        // removes the notification once it is tapped.
        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(Preferences.loadString(context, "notificationTitle", ""))
                .setContentText(text)
                .setTicker(text)
                .setNumber((int) PushNotificationPrefs.getNotificationCount())
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
