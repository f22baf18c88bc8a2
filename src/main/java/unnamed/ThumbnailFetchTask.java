/*
 * Fetches a site icon for one URL on the manager's worker thread and hands it to the native side.
 * It encodes the URL, requests an icon at the current thumbnail size, saves the response to one
 * fixed file under the app's files dir, frames it with readFileBytes, pushes it with pushThumbnail
 * and then deletes the file. The fixed path works because the executor runs one task at a time.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.opera.mini.Application;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class ThumbnailFetchTask implements Runnable
{
    private SpeedDialManager manager;
    private final String url;
    
    public ThumbnailFetchTask(final SpeedDialManager manager, final String url) {
        this.manager = manager;
        this.url = url;
    }
    
    @Override
    public final void run() {
        final int width = Application.getThumbnailWidth();
        final int height = Application.getThumbnailHeight();
        String encodedUrl = null;
        try {
            encodedUrl = URLEncoder.encode(this.url, "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            Log.e("speeddialmanager", "run(), FetchThumbnailTask, " + ex);
        }
        // An encoding failure leaves null and an empty url encodes to empty; in both cases nothing
        // is pushed.
        if (TextUtils.isEmpty(encodedUrl)) {
            return;
        }
        // Width and height come from the device; 200 and 150 give w=200 and h=150 in the query.
        final String iconUrl = "http://icons.acme.example/v1/site_icon?url=" + encodedUrl + "&w=" + width + "&h=" + height;
        // The cast holds only on a WorkerThread, which the manager's thread factory supplies; on
        // any other thread it throws ClassCastException.
        final WorkerThread workerThread = (WorkerThread)Thread.currentThread();
        final HttpRequester httpRequester = new HttpRequester(iconUrl);
        httpRequester.setConnectionManager(workerThread.getConnectionManager());
        httpRequester.setKeepConnection();
        FileUtils.ensureDirectory(new File(AppContext.getContext().getFilesDir(), "acme"));
        // The connection manager comes from the current WorkerThread, so requests on this thread
        // share one connection.
        final File file = (File)httpRequester.execute(new FileResponseHandler(AppContext.getContext().getFilesDir().getAbsolutePath() + "/acme/thumbnail.png"));
        final byte[] icon = SpeedDialManager.readFileBytes(file);
        // readFileBytes never returns an empty array, so this only catches null. Four zero bytes
        // encode a zero-length icon.
        if (icon != null && icon.length > 0) {
            SpeedDialManager.pushThumbnail(icon, this.url);
        }
        else {
            SpeedDialManager.pushThumbnail(new byte[] { 0, 0, 0, 0 }, this.url);
        }
        if (file != null) {
            file.delete();
        }
    }
}
