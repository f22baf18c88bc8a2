/*
 * Starts an APK download and returns at once: the system download manager fetches the URL as a
 * package archive, the new download id is stored with its start time, and the download statistics
 * record the start.
 */
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.opera.mini.android.ApkInstaller;
import com.opera.mini.android.DownloadStatistics;

import unnamed.AppContext;

/**
 * The APK installer AndroidPlatform loads by name for links to .apk files: the system download
 * manager fetches the file, and SystemDownloadHelper opens the package installer once the download
 * it finds in the request record completes.
 */
public final class aa implements ApkInstaller {

    public boolean install(String url) {
        Context context = AppContext.getContext();
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // With no download service, the link is refused and nothing is recorded.
        if (dm == null) {
            return false;
        }
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse(url))
                .setMimeType("application/vnd.android.package-archive"));
        // The id is stored as a string key in private preferences, mapped to the enqueue time, and
        // commit writes it before the method returns.
        context.getSharedPreferences("nhorizon_download_request_prefs", Context.MODE_PRIVATE).edit()
                .putLong(String.valueOf(id), System.currentTimeMillis()).commit();
        DownloadStatistics.getInstance(context).recordStart(url);
        return true;
    }
}
