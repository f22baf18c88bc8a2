/*
 * Keeps one registry of download tasks keyed by integer id and runs every change to it, and every
 * start, pause, resume, cancel and removal, as runnables posted to a single background
 * HandlerThread, so they execute one at a time in the order they were posted. addTask starts that
 * thread and creates its handler on the first call, and the other control methods do nothing until
 * then. Each task reports to the shared DownloadNotifier, and shutdown clears the notifier before
 * quitting the thread's looper. The two static methods keep, per package name in shared
 * preferences, a list of URLs from which completed package archives were downloaded, and hand them
 * back one at a time.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.opera.mini.Application;
import com.opera.mini.android.AndroidFileStore;
import com.oupeng.mini.classic.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Download manager.
 */
public final class DownloadManager2 {
    /**
     * Created when the class loads, so getInstance needs no locking and cannot return null.
     */
    private static DownloadManager2 instance = new DownloadManager2();

    /**
     * Handler thread for IO tasks.
     */
    private final HandlerThread ioThread = new HandlerThread("Download IO Thread");

    /**
     * The handler associated with {@link #ioThread}.
     */
    private Handler ioHandler = null;

    /**
     * Toast which displays when the network becomes unavailable.
     */
    private Toast toast;

    /**
     * The download tasks.
     */
    final Hashtable tasks = new Hashtable();

    /**
     * Private, so the instance above stays the only one.
     */
    private DownloadManager2() {
    }

    public static DownloadManager2 getInstance() {
        return instance;
    }

    /**
     * Shuts the manager down.
     */
    public final void shutdown() {
        // DownloadNotifier.clearAll also drops that notifier's singleton, so a later getInstance
        // builds a new notifier.
        DownloadNotifier.getInstance().clearAll();

        /* Shut the IO thread down. */
        Looper looper = ioThread.getLooper();
        // getLooper returns null when the thread was never started because addTask was never
        // called, so there is nothing to quit. After quit, ioHandler is still set, but runnables
        // posted to it are no longer run.
        if (looper != null) {
            looper.quit();
        }
    }

    public final void showDisconnectedToast() {
        // The toast is shown only when none exists yet or its view is not on screen, so repeated
        // disconnect events while it is visible queue no further toasts. An existing Toast object
        // is reused and its text reset.
        if (toast == null || toast.getView() == null || !toast.getView().isShown()) {
            if (toast == null) {
                toast = Toast.makeText(AppContext.getContext(),
                        R.string.download_disconnected, Toast.LENGTH_LONG);
            } else {
                toast.setText(R.string.download_disconnected);
            }
            toast.show();
        }
    }

    public final void addTask(final int id, final String fileName, final String url, final boolean resumable) {
        // HandlerThread.getLooper blocks until the new thread has prepared its looper and returns
        // null only if the thread is not alive.
        if (ioHandler == null) {
            ioThread.start();

            if (ioThread.getLooper() != null) {
                ioHandler = new Handler(ioThread.getLooper());
            } else {
                Log.e("AndroidDownloadManager", "mIOThread.getLooper() failed.");
            }
        }

        // Building the task on the IO thread puts it in the table before any startTask for the
        // same id that is posted after this call. A repeated id replaces the earlier entry.
        ioHandler.post(new Runnable() {
            public final void run() {
                DownloadInfo info = new DownloadInfo(id, url, AndroidFileStore.normalizePath(fileName), -1L, resumable);
                DownloadTask task = new DownloadTask(info);
                // Every task reports its progress and state changes to the same DownloadNotifier.
                task.setListener(DownloadNotifier.getInstance());
                tasks.put(id, task);
            }
        });
    }

    /**
     * Like the other control methods, this looks the id up on the IO thread, ignores an unknown
     * id, and does nothing at all before the first addTask.
     */
    public final void startTask(final int id) {
        if (ioHandler != null) {
            ioHandler.post(new Runnable() {
                public final void run() {
                    DownloadTask task = ((DownloadTask) tasks.get(id));
                    if (task != null) {
                        task.start();
                    }
                }
            });
        }
    }

    public final void pauseTask(int id) {
        // Pausing through this method passes showToast as false.
        setTaskPaused(id, false);
    }

    public final void setTaskPaused(final int id, final boolean showToast) {
        if (ioHandler != null) {
            ioHandler.post(new Runnable() {
                public final void run() {
                    DownloadTask task = ((DownloadTask) tasks.get(id));
                    if (task != null) {
                        task.pause(showToast);
                    }
                }
            });
        }
    }

    public final void resumeTask(final int id) {
        if (ioHandler != null) {
            ioHandler.post(new Runnable() {
                public final void run() {
                    DownloadTask task = ((DownloadTask) tasks.get(id));
                    if (task != null) {
                        task.resume();
                    }
                }
            });
        }
    }

    /**
     * stopThread is called, but the task stays in the table, so its byte count can still be read.
     * Only removeTask drops it.
     */
    public final void cancelTask(final int id) {
        if (ioHandler != null) {
            ioHandler.post(new Runnable() {
                public final void run() {
                    DownloadTask task = ((DownloadTask) tasks.get(id));
                    if (task != null) {
                        task.stopThread();
                    }
                }
            });
        }
    }

    /**
     * Removes the table entry and cancels the system notification. Nothing here stops the task
     * itself.
     */
    public final void removeTask(final int id) {
        if (ioHandler != null) {
            ioHandler.post(new Runnable() {
                public final void run() {
                    tasks.remove(id);

                    DownloadNotifier notifier = DownloadNotifier.getInstance();
                    notifier.cancelNotification(id);
                }
            });
        }
    }

    /**
     * Calls delete on the task and keeps it in the table. Nothing here starts it again.
     */
    public final void retryTask(final int id) {
        if (ioHandler != null) {
            ioHandler.post(new Runnable() {
                public final void run() {
                    DownloadTask task = ((DownloadTask) tasks.get(id));
                    if (task != null) {
                        task.delete();
                    }
                }
            });
        }
    }

    public final void resumeAfterReconnect() {
        if (ioHandler != null) {
            ioHandler.post(new Runnable() {
                public final void run() {
                    // Only tasks flagged as network-switched are resumed. Failed tasks are left to
                    // resumeFailedTasks.
                    for (Iterator it = tasks.entrySet().iterator(); it.hasNext();) {
                        Map.Entry entry = (Map.Entry) it.next();
                        DownloadTask task = ((DownloadTask) entry.getValue());
                        if (task.isNetworkSwitched()) {
                            task.resume();
                        }
                    }
                }
            });
        }
    }

    public final void resumeFailedTasks() {
        if (ioHandler != null) {
            ioHandler.post(new Runnable() {
                public final void run() {
                    // Records whether any task restarted, so the user gets one message however
                    // many tasks resume, and none when no task matched.
                    boolean resumed = false;
                    for (Iterator it = tasks.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) it.next();
                        DownloadTask task = ((DownloadTask) entry.getValue());
                        if (task.hasFailed() || task.isNetworkSwitched()) {
                            task.resume();
                            resumed = true;
                        }
                    }

                    if (resumed) {
                        String msg = AppContext.getContext().getString(R.string.noti_resume_failed_downloads);
                        Application.instance.showMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * Reads the table directly on the caller's thread instead of posting, so a task whose addTask
     * runnable has not run yet is absent and yields 0. Hashtable's synchronized methods let this
     * read run alongside writes from the IO thread.
     */
    public final long getDownloadedBytes(int id) {
        DownloadTask task = ((DownloadTask) tasks.get(id));
        return task == null ? 0L : task.getDownloadedBytes();
    }

    /**
     * Returns false for an unknown id, and otherwise whatever isReady reports.
     */
    public final boolean isTaskRunning(int id) {
        DownloadTask task = ((DownloadTask) tasks.get(id));
        return task != null && task.isReady();
    }

    /**
     * Only a file the PackageManager can parse as a package archive is recorded. For any other
     * file getPackageArchiveInfo returns null and nothing is written.
     */
    public static void registerCompleted(DownloadInfo info) {
        PackageManager packageManager = AppContext.getContext().getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(info.getLocalPath(),
                PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            String pkgName = packageInfo.packageName;
            String downloadUrl = info.getUrl();
            Context context = AppContext.getContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "android_downloads_pref", Context.MODE_PRIVATE
            );
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The count key holds how many URLs are stored for the package and is also the next
            // free index. With a count of 2, this URL goes to key android_downloads_pref_<pkg>_2
            // and the count becomes 3.
            int count = sharedPreferences.getInt(
                    "android_downloads_pref_" + pkgName, 0
            );
            editor.putString("android_downloads_pref_"
                    + pkgName + "_" + count, downloadUrl);
            editor.putInt("android_downloads_pref_"
                    + pkgName, count + 1);
            // commit writes synchronously, so the record is stored when this method returns.
            editor.commit();
        }
    }

    /**
     * Takes the first entry of the list PreferenceStore.readList returns for the package and
     * rewrites the rest. Returns null when the list is missing or empty.
     */
    public static String takeRecord(String pkgName) {
        Context context = AppContext.getContext();
        ArrayList record = PreferenceStore.readList(context,
                "android_downloads_pref", pkgName);
        String result = null;
        if (record != null && record.size() != 0) {
            result = (String) record.remove(0);
            // Taking the last URL removes the package's count key.
            if (record.size() == 0) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(
                        "android_downloads_pref", Context.MODE_PRIVATE
                );
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("android_downloads_pref_" + pkgName);
                editor.commit();
            } else {
                SharedPreferences sharedPreferences = context.getSharedPreferences(
                        "android_downloads_pref", Context.MODE_PRIVATE
                );
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The remaining entries are rewritten from index 0 with the new count. From [a, b,
                // c] this returns a and stores b at _0, c at _1 and a count of 2.
                editor.putInt("android_downloads_pref_" + pkgName, record.size());
                for (int i = 0; i < record.size(); i++) {
                    editor.putString("android_downloads_pref_"
                            + pkgName + "_" + i, (String) record.get(i));
                }
                editor.commit();
            }
        }
        return result;
    }
}
