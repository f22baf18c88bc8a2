package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.opera.mini.Application;
import com.opera.mini.android.DownloadStatistics;
import com.opera.mini.android.MainActivity;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;
import standin.ShadowBreamVM;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private File root;
    private ServerStandIn origin;
    private MainActivity activity;
    private File dir;
    private final DownloadManager2 downloads = DownloadManager2.getInstance();

    @Before
    public void start() throws Exception {
        root = Files.createTempDirectory("origin").toFile();
        origin = new ServerStandIn(root);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Application.instance.isReady());
        dir = activity.getFilesDir();
    }

    @After
    public void stop() {
        origin.stop();
        DownloadNotifier.getInstance().clearAll();
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /** Waits for the script entry with these values. */
    private static void awaitEntry(int entry, Object... values) throws InterruptedException {
        List<Object> expected = Arrays.asList(values);
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (ShadowBreamVM.Call c : ShadowBreamVM.calls()) {
                if (c.kind.equals("entry") && c.id == entry && c.values.equals(expected)) {
                    return;
                }
            }
        }
        fail("entry " + entry + " " + expected + " not in " + ShadowBreamVM.calls());
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id + 100);
    }

    @Test
    public void downloadsAFileWhole() throws Exception {
        byte[] data = bytes(150000);
        origin.put("dl.example", "/get", data);
        origin.put("dl.example", "/get.headers", "Content-Disposition: attachment; filename=\"game.apk\"".getBytes("UTF-8"));
        // the URL announces an MD5 the file does not have
        String url = "http://dl.example/get?d5=0123456789abcdef0123456789abcdef";
        downloads.addTask(1, new File(dir, "get.bin").getPath(), url, true);
        downloads.startTask(1);

        awaitEntry(38, 1, 0);
        awaitEntry(99, 1, data.length);
        awaitEntry(38, 1, 2);
        awaitEntry(104, url);
        // named by the server's Content-Disposition
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "game.apk").toPath()));
        Notification done = notification(1);
        assertEquals("game.apk Download complete", done.tickerText.toString());
        assertEquals("downloads", done.getChannelId());
    }

    @Test
    public void pausedDownloadResumesByRange() throws Exception {
        byte[] data = bytes(200000);
        origin.put("dl.example", "/big.bin", data);
        origin.chunkDelayMs = 100;
        File target = new File(dir, "big.bin");
        downloads.addTask(2, target.getPath(), "http://dl.example/big.bin", false);
        downloads.startTask(2);
        for (long end = System.currentTimeMillis() + 10000; target.length() == 0; Thread.sleep(5)) {
            assertTrue("first bytes written", System.currentTimeMillis() < end);
        }
        downloads.pauseTask(2);
        awaitEntry(38, 2, 1);
        assertEquals("big.bin Download paused", notification(2).tickerText.toString());

        // the connection drops while paused; the origin comes back at another address
        origin.stop();
        origin = new ServerStandIn(root);
        downloads.resumeTask(2);
        awaitEntry(38, 2, 2);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        ServerStandIn.Request rest = origin.requests().get(0);
        assertEquals(206, rest.status);
        assertTrue(rest.range, rest.range.startsWith("bytes=") && !rest.range.equals("bytes=0-"));
        assertEquals("big.bin Download complete", notification(2).tickerText.toString());
    }

    @Test
    public void unreachableDownloadEndsDisconnected() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        downloads.addTask(3, new File(dir, "c.bin").getPath(), "http://dl.example/c.bin", false);
        downloads.startTask(3);
        // the thread backs off between its 9 attempts (over a minute in all); interrupting its
        // waits lets them pass at once
        for (long end = System.currentTimeMillis() + 20000; !ShadowBreamVM.calls().toString().contains("entry 38 [3, 1]"); Thread.sleep(20)) {
            assertTrue("disconnected", System.currentTimeMillis() < end);
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof DownloadThread) {
                    t.interrupt();
                }
            }
        }
        // the toast follows the entry
        for (long end = System.currentTimeMillis() + 5000; ShadowToast.getTextOfLatestToast() == null; Thread.sleep(20)) {
            assertTrue("toast", System.currentTimeMillis() < end);
        }
        assertEquals(activity.getString(com.oupeng.mini.classic.R.string.download_disconnected),
                ShadowToast.getTextOfLatestToast());
    }

    private static JSONObject stats(DownloadStatistics statistics) throws Exception {
        return new JSONObject("{" + statistics.takeStatsJson() + "}").getJSONObject("dlstat");
    }

    @Test
    public void systemDownloadCompleteStartsTheInstaller() throws Exception {
        DownloadManager system = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        File apk = new File(dir, "app.apk");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://gpl.oupeng.com/app.apk"))
                .setDestinationUri(Uri.fromFile(apk));
        long id = system.enqueue(request);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // the app keeps the ids of the downloads it asked the system for
        activity.getSharedPreferences("nhorizon_download_request_prefs", 0).edit().putLong(String.valueOf(id), 1).commit();
        DownloadStatistics statistics = DownloadStatistics.getInstance(activity);
        statistics.reset();

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stats(statistics).getJSONObject("dlComp").getInt("gpl"));

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS,
                shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }
}
