/*
 * Implements DownloadListener by turning download tasks' state changes and progress into
 * status-bar notifications, one per task id, posted under system id task id + 100. Three maps
 * keyed by task id hold the Notification object, the downloaded bytes at the last post, and the
 * last state. onStatusChanged creates and stores a notification when a task enters IN_PROGRESS,
 * rebuilds it for finished or failed states, and drops it on DELETED. updateProgress re-posts it
 * only after more than 100 KB of new data. The singleton is created lazily, and clearAll resets it
 * so that the next getInstance builds a fresh notifier.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import com.opera.mini.android.Browser;
import com.opera.mini.android.IntentUtils;
import com.opera.mini.android.OupengUtils;
import com.oupeng.mini.classic.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Notification handler for the download manager.
 */
public final class DownloadNotifier implements DownloadListener {
    /**
     * Set lazily under the class lock in getInstance and reset to null by clearAll.
     */
    private static DownloadNotifier instance;

    /**
     * Used both to create the channel and to build notifications from API 26.
     */
    private static final String CHANNEL_ID = "downloads";
    
    /**
     * clearAll sets this to null together with the instance, so a new notifier looks the manager
     * up again.
     */
    private NotificationManager notificationManager = (NotificationManager)
            AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Maps task id -> notification.
     */
    private final HashMap notifications = new HashMap();

    /**
     * Downloaded bytes per task id at the last notification update.
     */
    private final SparseArray downloadedBytes = new SparseArray();

    /**
     * Tasks states.
     */
    private final HashMap statuses = new HashMap();
    
    /**
     * synchronized, so two threads calling this at once cannot create two notifiers.
     */
    public static synchronized DownloadNotifier getInstance() {
        if (instance == null) {
            instance = new DownloadNotifier();
        }
        return instance;
    }

    private DownloadNotifier() {
        // From API 26 a notification shows only on a channel of its app.
        if (OupengUtils.getSdkVersion() >= 26) {
            Context context = AppContext.getContext();
            // IMPORTANCE_LOW posts these notifications without sound. The channel takes the app's
            // name.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public final void clearAll() {
        for (Iterator it = notifications.keySet().iterator(); it.hasNext();) {
            int id = ((Integer) it.next()).intValue();
            // only clear notifications of not completely downloaded files
            if (statuses.get(Integer.valueOf(id)) != DownloadState.COMPLETED) {
                // Uses the same + 100 offset as showNotification: task 7 cancels system id 107.
                notificationManager.cancel(id + 100);
            }
        }

        // All three maps are emptied, even for completed tasks, so those notifications stay posted
        // but are no longer tracked.
        notifications.clear();
        downloadedBytes.clear();
        statuses.clear();

        notificationManager = null;
        // Until getInstance runs again, createNotification returns null.
        instance = null;
    }

    /**
     * Posts the stored notification for the task. With none stored it does nothing, so bytes and
     * state are recorded only for tracked tasks.
     */
    private void showNotification(DownloadInfo info) {
        Notification notification = getNotification(info.getId());
        if (notification != null) {
            // An exception from notify is ignored, and the bytes and state below are still
            // recorded.
            try {
                notificationManager.notify(info.getId() + 100, notification);
            } catch (Exception e) {
                
            }
            // Recording the bytes shown is the baseline for the 100 KB throttle in
            // updateProgress.
            downloadedBytes.put(info.getId(), info.getDownloadedBytes());
            statuses.put(info.getId(), info.getState());
        }
    }

    /**
     * Cancel notification by id.
     */
    public final void cancelNotification(int id) {
        // Cancels only the posted notification and leaves the three maps untouched.
        notificationManager.cancel(id + 100);
    }

    private boolean hasNotification(int id) {
        return notifications.containsKey(Integer.valueOf(id));
    }

    private Notification getNotification(int id) {
        return (Notification) notifications.get(Integer.valueOf(id));
    }
    
    /**
     * Records the notification with its baseline bytes and state without posting it.
     * showNotification is what makes it visible.
     */
    private void storeNotification(DownloadInfo info, Notification notification) {
        notifications.put(Integer.valueOf(info.getId()), notification);
        downloadedBytes.put(info.getId(), info.getDownloadedBytes());
        statuses.put(Integer.valueOf(info.getId()), info.getState());
    }

    /**
     * Removes a notification from the internal storage.
     */
    private void removeNotification(int id) {
        // Removes the id from all three maps together, so they keep the same set of keys.
        if (hasNotification(id)) {
            notifications.remove(Integer.valueOf(id));
            downloadedBytes.remove(id);
            statuses.remove(Integer.valueOf(id));
        }
    }

    /**
     * Creates a new notification object.
     */
    private static Notification createNotification() {
        // The singleton is unset after clearAll.
        if (instance == null) {
            return null;
        }

        // From API 26 the Builder attaches the channel; older versions use the plain constructor.
        // In both cases the custom layout is set through the contentView field.
        Notification notification = OupengUtils.getSdkVersion() >= 26
                ? new Notification.Builder(AppContext.getContext(), CHANNEL_ID).build()
                : new Notification();
        notification.icon = R.drawable.download_noti_icon;
        notification.contentView = new RemoteViews(
                AppContext.getContext().getPackageName(),
                R.layout.download_notification);

        return notification;
    }

    private static void updateNotificationViews(DownloadInfo info,
                                                Notification notification) {
        RemoteViews viewContent = notification.contentView;

        // Truncated to a whole percent: 0.427 gives 42.
        int progress = (int) (100.0 * info.getProgress());
        int messageID = 0;
        String text;

        boolean updateProgress = true;

        DownloadState status = info.getState();
        switch (status) {
            case IN_PROGRESS:
            case NETWORK_SWITCHED:
            case DISCONNECTED:
            case PAUSED:
                // IN_PROGRESS gets the in-progress label. The other three active states share the
                // pause label but keep the progress bar.
                if (info.getState() == DownloadState.IN_PROGRESS) {
                    messageID = R.string.oupeng_download_notification_inprogress;
                } else {
                    messageID = R.string.oupeng_download_notification_pause;
                }
                updateProgress = true;

                // With a known total, the text is a percentage. Otherwise it is the byte count
                // scaled by powers of 1024.
                long totalBytes = info.getTotalSize();
                if (totalBytes > 0) {
                    text = progress + "%";
                } else {
                    long downloaded = info.getDownloadedBytes();
                    if (downloaded < 1024L) {
                        text = downloaded + " B";
                    } else {
                        // The exponent picks the unit. For 1,572,864 bytes the log ratio is about
                        // 2.06, so the exponent is 2, 1,572,864 / 1024² is 1.5, and letter index 1
                        // gives "1.5 MB".
                        int exponent = (int) (Math.log(downloaded) / Math.log(1024.0));
                        text = String.format(Locale.US, "%.1f %cB",
                                Double.valueOf(downloaded / Math.pow(1024.0, exponent)),
                                Character.valueOf("KMGTPE".charAt(exponent - 1)));
                    }
                }
                viewContent.setTextViewText(R.id.download_progress_text, text);

                // Active downloads are ongoing and not auto-cancelled, so a swipe does not dismiss
                // them and a tap does not remove them.
                notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                break;

            case FAILED:
            case COMPLETED:
            case FILE_BROKEN:
                if (info.getState() == DownloadState.COMPLETED) {
                    messageID = R.string.oupeng_download_notification_complete;
                } else {
                    messageID = R.string.oupeng_download_notification_fail;
                }
                updateProgress = false;
                // Terminal states clear the progress text and hide the bar below. The notification
                // becomes dismissable and is removed when tapped.
                viewContent.setTextViewText(R.id.download_progress_text, "");

                notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                break;

            default:
                // States outside both groups leave the views and flags unchanged.
                return;
        }

        Context context = AppContext.getContext();
        Resources res = context.getResources();
        text = res.getString(messageID);
        viewContent.setTextViewText(R.id.download_prompt, text);

        notification.tickerText = info.getFileName() + " " + text;
        notification.when = System.currentTimeMillis();

        // Below API 9 the bar is not hidden, so it is set to 100 for a completed download and 0
        // for a failed one. From API 9 it is shown only while the download is active.
        if (OupengUtils.getSdkVersion() < 9) {
            if (!updateProgress) {
                progress = (info.getState() == DownloadState.COMPLETED) ? 100 : 0;
            }
        } else {
            viewContent.setViewVisibility(R.id.download_progress,
                    updateProgress ? View.VISIBLE :
                    View.INVISIBLE);
        }

        viewContent.setProgressBar(R.id.download_progress, 100, progress, false);
        viewContent.setTextViewText(R.id.download_filename, info.getFileName());
    }

    /**
     * Creates an intent that is associated with a notification.
     */
    private static PendingIntent createContentIntent(DownloadInfo info) {
        // Every PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT. Notifications
        // whose intents compare equal under Intent.filterEquals, such as two that open the
        // downloads view, therefore share one PendingIntent.
        Intent intent;

        Uri uri = info.getUri();
        String type = info.getMimeType();
        // When the task has no MIME type, one is derived from the extension of its URI.
        if (TextUtils.isEmpty(type)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            );
        }

        // The file is opened directly only when the download completed, its type is known and
        // resolveActivityName returns a name. Every other case opens the browser's downloads view.
        if (info.getState() != DownloadState.COMPLETED || TextUtils.isEmpty(type)) {
            intent = new Intent(AppContext.getContext(), Browser.class);
            intent.setAction("#opera_mini_package#.VIEW_DOWNLOADS");
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the activity is started from a notification rather than
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, type);
            String activityName = IntentUtils.resolveActivityName(intent);
            if (TextUtils.isEmpty(activityName)) {
                intent = new Intent(AppContext.getContext(), Browser.class);
                intent.setAction("#opera_mini_package#.VIEW_DOWNLOADS");
            }
        }

        // From API 31 the intent must say whether it may be changed; this one is not.
        return PendingIntent.getActivity(AppContext.getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (OupengUtils.getSdkVersion() >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    // DownloadListener interface

    /**
     * Called when the download progress changes.
     */
    @Override
    public final void updateProgress(DownloadInfo info) {
        // Tasks without a stored notification are skipped. The Long cast relies on each baseline
        // being stored as a long, which both storeNotification and showNotification do.
        if (hasNotification(info.getId())) {
            // Update notification only after more than 100 KB were downloaded since the last update
            if (info.getDownloadedBytes() - ((Long) downloadedBytes.get(info.getId())).longValue() > (100 * 1024)) {
                // With a baseline of 200,000 bytes, an update at 302,000 is skipped because
                // 102,000 ≤ 102,400, while one at 302,500 is drawn and posted.
                Notification notification = getNotification(info.getId());
                updateNotificationViews(info, notification);
                showNotification(info);
            }
        }
    }

    /**
     * Called whenever the download status changes.
     */
    @Override
    public final void onStatusChanged(DownloadInfo info) {
        /* Create a new notification if there isn't one. */
        if (info.getState() == DownloadState.IN_PROGRESS &&
                !hasNotification(info.getId())) {
            // A task entering IN_PROGRESS for the first time gets a notification that is stored
            // but not posted. It first appears when updateProgress sees more than 100 KB or
            // another status change arrives.
            Notification notification = createNotification();
            if (notification == null) {
                return;
            }
            updateNotificationViews(info, notification);
            notification.contentIntent = createContentIntent(info);

            storeNotification(info, notification);
        } else {
            // Other states affect only tasks that already have a notification. A status for an
            // unknown id is ignored.
            Notification notification = getNotification(info.getId());
            if (notification != null) {
                // DELETED removes the notification from the status bar and from the maps.
                if (info.getState() == DownloadState.DELETED) {
                    cancelNotification(info.getId());
                    removeNotification(info.getId());
                } else {
                    /* Remove the old notification. */
                    if (info.getState() == DownloadState.COMPLETED ||
                            info.getState() == DownloadState.FAILED ||
                            info.getState() == DownloadState.FILE_BROKEN) {
                        // Terminal states replace the notification with a fresh one, dropping the
                        // ongoing flag and the old content intent. The new intent is built with
                        // the terminal state, so a completed download can open its file.
                        cancelNotification(info.getId());
                        removeNotification(info.getId());

                        notification = createNotification();
                        storeNotification(info, notification);
                        notification.contentIntent = createContentIntent(info);
                    }

                    // Every remaining state, including IN_PROGRESS for a known task, is redrawn
                    // and posted at once. showNotification also resets the 100 KB baseline.
                    updateNotificationViews(info, notification);
                    showNotification(info);
                }
            }
        }
    }
}
