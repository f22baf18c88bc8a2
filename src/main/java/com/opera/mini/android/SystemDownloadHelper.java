/*
 * Handles system DownloadManager broadcasts. On completion it reads the download's row by id,
 * launches the package installer when the download succeeded and its id is marked in the request
 * preferences, and shows a result toast on the main activity. Before Ice Cream Sandwich it also
 * posts its own notification. A click on the system download notification opens the downloads
 * list.
 */
package com.opera.mini.android;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.oupeng.mini.classic.R;

public class SystemDownloadHelper extends BroadcastReceiver {

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        // DownloadManager exists only from Gingerbread on, so older platforms ignore the
        // broadcast.
        if (OupengUtils.getSdkVersion() < Build.VERSION_CODES.GINGERBREAD || intent == null) return;
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras == null) return;
            // getLong yields 0 when the extra is absent, and that id is then queried like any
            // other.
            final long downloadId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
            final DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            final DownloadManager dm = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                return;
            }
            Cursor cursor = dm.query(query);
            // it shouldn't be empty, but just in case
            if (!cursor.moveToFirst()) {
                // The cursor is closed on this early return too, since it is otherwise closed only
                // at the end.
                cursor.close();
                return;
            }

            String localUri = cursor
                    .getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));

            // The installer starts only when both hold: the id was marked as requested and the
            // status is successful.
            if (isDownloadRequested(context, downloadId) && status == DownloadManager.STATUS_SUCCESSFUL) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // This archive MIME type makes the view intent go to the package installer.
                install.setDataAndType(Uri.parse(localUri),
                        "application/vnd.android.package-archive");
                context.startActivity(install);
                // strip the "file://" scheme prefix
                DownloadStatistics.getInstance(context).recordComplete(url, localUri.substring(7));
            }
            String msgString = getNotificationMessage(context, status);
            //前台显示 Toast
            if (MainActivity.instance != null) {
                // The toast is posted through runOnUiThread on the activity.
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(MainActivity.instance, msgString, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Only here is the notification built by hand, from further columns of the same
            // cursor.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                String type = cursor.getString(cursor
                        .getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                String filename = cursor.getString(cursor
                        .getColumnIndex(DownloadManager.COLUMN_TITLE));

                String message = getNotificationMessage(context, status);
                String ticker = context
                        .getString(R.string.notification_from_server_ticker);

                Notification notif = new Notification(R.drawable.notification_icon, ticker,
                        System.currentTimeMillis());
                // Auto-cancel removes the notification when tapped, and insistent repeats its
                // sound until it is dismissed.
                notif.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

                Intent openFile;
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    openFile = new Intent(Intent.ACTION_VIEW);
                    openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Uri localFile = Uri.parse(localUri);
                    String fileType = type;
                    // With a dot past index 0 the extension decides the type. For "clip.mp4",
                    // "mp4" is looked up. Names with no dot or a leading dot, and unknown
                    // extensions, keep the cursor's media type.
                    if (filename.lastIndexOf('.') > 0) {
                        int index = filename.lastIndexOf('.');
                        String type2 = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                filename.substring(index + 1));
                        if (!TextUtils.isEmpty(type2)) {
                            fileType = type2;
                        }
                    }
                    openFile.setDataAndType(localFile, fileType);
                } else if (isDownloadRequested(context, downloadId)) {
                    if (url == null) {
                        openFile = new Intent();
                    } else {
                        openFile = new Intent(Intent.ACTION_VIEW, Uri.parse(url),
                                context, Browser.class);
                    }
                    openFile.putExtra("fromOperaNotification", true);
                } else {
                    // Downloads that were not requested and did not succeed open the system
                    // downloads list.
                    openFile = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    openFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                notif.setLatestEventInfo(context, filename, message,
                        PendingIntent.getActivity(context, 0, openFile, 0));
                NotificationManager manager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // The long id is cast to int and offset by 10000, so download 5 uses notification
                // id 10005 and each download has its own slot.
                manager.notify((int) downloadId + 10000, notif);
            }
            // The cursor stays open until here because the pre-ICS branch still reads it.
            cursor.close();
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Intent intentClicked = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            intentClicked.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // If no activity handles the downloads view, the click is ignored.
                context.startActivity(intentClicked);
            } catch (ActivityNotFoundException e) {

            }
        }
    }

    /**
     * Any status other than successful, including paused or running, gets the failure message.
     */
    private static String getNotificationMessage(Context context, int status) {
        return context.getResources().getString(
                status == DownloadManager.STATUS_SUCCESSFUL ? R.string.notification_app_downloadsuccess_message
                        : R.string.notification_app_downloadfail_message);
    }

    /**
     * A download counts as requested when its id, used as a key, holds a positive value in that
     * preferences file. A missing key reads as 0 and gives false.
     */
    private static synchronized boolean isDownloadRequested(Context context, long downloadid) {
        SharedPreferences preferences = context.getSharedPreferences(
                "nhorizon_download_request_prefs", Context.MODE_PRIVATE);
        return preferences.getLong(String.valueOf(downloadid), 0L) > 0L;
    }

}
