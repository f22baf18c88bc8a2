package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.opera.mini.android.AppLauncher;
import com.opera.mini.android.MainActivity;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;
import standin.ShadowBreamVM;

/** Jobs 19 and 22: direct downloads from DownloadManager2's calls, and the system's DOWNLOAD_COMPLETE. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Temporary directory the origin serves files from; a replacement origin is built on the same
     * directory, so it serves the same content.
     */
    private File root;
    private ServerStandIn origin;
    private MainActivity activity;
    private File dir;
    /**
     * The shared singleton, so tasks and their state carry over between tests unless a test
     * removes them.
     */
    private final DownloadManager2 downloads = DownloadManager2.getInstance();

    @Before
    public void start() throws Exception {
        root = Files.createTempDirectory("origin").toFile();
        origin = new ServerStandIn(root);
        // a proxy detected in an earlier test points at a stopped origin
        ProxyUtils.proxyDetected = false;
        activity = AppLauncher.launch().get();
        dir = activity.getFilesDir();
    }

    @After
    public void stop() {
        origin.stop();
        // what the test posted to the download IO thread runs before the notifier is cleared
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("Download IO Thread")) shadowOf(looper).idle();
        }
        DownloadNotifier.getInstance().clearAll();
    }

    /**
     * Seeding the generator with the size makes the content repeatable: every call with 150000
     * returns the same bytes.
     */
    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /** Waits on the real clock (this package reads the simulated one through System). */
    private static void until(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms and fails with the given message once 20 seconds of wall-clock time
        // have passed.
        for (long end = java.time.Instant.now().toEpochMilli() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(what, java.time.Instant.now().toEpochMilli() < end);
        }
    }

    /**
     * Matches only an entry whose id is the same and whose value list is exactly equal, so
     * awaitEntry(38, 1, 2) waits for task 1's state 2.
     */
    private static void awaitEntry(int entry, Object... values) throws InterruptedException {
        until("entry " + entry + " " + Arrays.asList(values), () -> ShadowBreamVM.calls().stream().anyMatch(
                c -> c.kind.equals("entry") && c.id == entry && c.values.equals(Arrays.asList(values))));
    }

    private String ticker(int id) {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A task's notification id is its task id plus 100, so task 1's ticker is read from
        // notification 101.
        return shadowOf(nm).getNotification(id + 100).tickerText.toString();
    }

    @Test
    public void downloadsAFileWhole() throws Exception {
        byte[] data = bytes(150000);
        origin.put("dl.example", "/get", data);
        // The .headers resource supplies the Content-Disposition header, which gives the saved
        // file its name.
        origin.put("dl.example", "/get.headers", "Content-Disposition: attachment; filename=\"game.apk\"".getBytes("UTF-8"));
        // the URL announces an MD5 the file does not have
        String url = "http://dl.example/get?d5=0123456789abcdef0123456789abcdef";
        downloads.addTask(1, new File(dir, "get.bin").getPath(), url, true);
        downloads.startTask(1);

        // Task 1 goes from state 0 to entry 99 carrying the full 150000-byte length, and then to
        // state 2.
        awaitEntry(38, 1, 0);
        awaitEntry(99, 1, data.length);
        awaitEntry(38, 1, 2);
        // The download still ends with entry 104 for its URL even though the announced MD5 does
        // not match.
        awaitEntry(104, url);
        // named by the server's Content-Disposition
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "game.apk").toPath()));
        assertEquals("game.apk Download complete", ticker(1));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 101 belongs to task 1 and is posted on the "downloads" channel, which must
        // also exist.
        assertEquals("downloads", shadowOf(nm).getNotification(101).getChannelId());
        assertNotNull(nm.getNotificationChannel("downloads"));
    }

    @Test
    public void pausedDownloadResumesByRange() throws Exception {
        byte[] data = bytes(200000);
        origin.put("dl.example", "/big.bin", data);
        // Slows the serving of each chunk, so the pause below lands while the transfer is still
        // under way.
        origin.chunkDelayMs = 100;
        File target = new File(dir, "big.bin");
        downloads.addTask(2, target.getPath(), "http://dl.example/big.bin", false);
        downloads.startTask(2);
        // Pausing only after some bytes are on disk forces the resume to continue from an offset
        // rather than start again.
        until("first bytes written", () -> target.length() > 0);
        downloads.pauseTask(2);
        awaitEntry(38, 2, 1);
        assertEquals("big.bin Download paused", ticker(2));

        // the connection drops while paused; the origin comes back at another address
        origin.stop();
        origin = new ServerStandIn(root);
        downloads.resumeTask(2);
        awaitEntry(38, 2, 2);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // The first request to the new origin must be a partial one: status 206 with a Range that
        // does not start at 0.
        ServerStandIn.Request rest = origin.requests().stream().filter(r -> r.url.contains("big.bin")).findFirst().get();
        assertEquals(206, rest.status);
        assertTrue(rest.range, rest.range.startsWith("bytes=") && !rest.range.equals("bytes=0-"));
        assertEquals("big.bin Download complete", ticker(2));
    }

    @Test
    public void unreachableDownloadEndsDisconnectedAndANetworkChangeResumesIt() throws Exception {
        byte[] data = bytes(20000);
        origin.put("dl.example", "/c.bin", data);
        // The proxy port is saved so it can be restored later, when the network comes back.
        String port = System.getProperty("http.proxyPort");
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The port was bound and then closed, so nothing listens on it and every connection
        // through the proxy is refused.
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        File target = new File(dir, "c.bin");
        downloads.addTask(3, target.getPath(), "http://dl.example/c.bin", false);
        downloads.startTask(3);
        // the thread backs off between its 9 attempts (over a minute in all); interrupting its
        // waits lets them pass at once
        until("disconnected", () -> {
            // Runs on every poll, because each new wait the thread enters has to be interrupted
            // again.
            Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof DownloadThread).forEach(Thread::interrupt);
            return ShadowBreamVM.calls().toString().contains("entry 38 [3, 1]");
        });
        String disconnected = activity.getString(com.oupeng.mini.classic.R.string.download_disconnected);
        until("toast", () -> disconnected.equals(ShadowToast.getTextOfLatestToast()));

        System.setProperty("http.proxyPort", port);
        // The connectivity receiver runs on the main looper, so it is idled before waiting for the
        // task to finish.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        awaitEntry(38, 3, 2);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aFullDiskFailsTheDownload() throws Exception {
        origin.put("dl.example", "/full.bin", bytes(1000));
        // every write to /dev/full fails as on a full disk; the 1000 bytes stay buffered until the close
        downloads.addTask(6, "/dev/full", "http://dl.example/full.bin", false);
        downloads.startTask(6);
        // State 3: the write failure ends the task as failed.
        awaitEntry(38, 6, 3);
        // so that no later resume of failed tasks picks it up
        downloads.removeTask(6);
    }

    @Test
    public void aTaskAddedBeforeTheNotifierIsClearedStillDownloads() throws Exception {
        byte[] data = bytes(10000);
        origin.put("dl.example", "/late.bin", data);
        File target = new File(dir, "late.bin");
        downloads.addTask(7, target.getPath(), "http://dl.example/late.bin", false);
        // Waits until the task is in the map, so the clear below happens after the add has taken
        // effect.
        until("added", () -> downloads.tasks.get(7) != null);
        DownloadNotifier.getInstance().clearAll();
        downloads.startTask(7);
        awaitEntry(38, 7, 2);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the given type the active network, connected and available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void downloadSwitchedToMobileWaitsForNative653() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        File target = new File(dir, "m.bin");
        downloads.addTask(4, target.getPath(), "http://dl.example/m.bin", false);
        downloads.startTask(4);
        // the first attempt finds nothing (404) and is retried a second later, on the mobile network
        until("first attempt", () -> !origin.requests().isEmpty());
        byte[] data = bytes(30000);
        origin.put("dl.example", "/m.bin", data);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Once the network is mobile, the task stops in state 1 and entry 101 is raised with no
        // values, and no bytes have been written.
        awaitEntry(38, 4, 1);
        awaitEntry(101);
        assertEquals(0, target.length());

        // Native -653 lets the waiting task go on over the mobile network.
        AppLauncher.callNative(-653);
        awaitEntry(38, 4, 2);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void systemDownloadCompleteStartsTheInstaller() throws Exception {
        DownloadManager system = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        File apk = new File(dir, "app.apk");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://gpl.oupeng.com/app.apk"))
                .setDestinationUri(Uri.fromFile(apk));
        long id = system.enqueue(request);
        // Marks the system download as successful, so the completion handler finds a finished
        // file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // the app keeps the ids of the downloads it asked the system for
        activity.getSharedPreferences("nhorizon_download_request_prefs", 0).edit().putLong(String.valueOf(id), 1).commit();
        AppLauncher.callNative(-623);

        // The completion broadcast carries the id of the enqueued download, which was stored
        // above.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        // Native -622 returns a JSON fragment without braces, so it is wrapped in braces before
        // parsing; this completion is counted as 1 under dlstat.dlComp.gpl.
        String json = (String) AppLauncher.callNative(-622).get(0);
        assertEquals(1, new JSONObject("{" + json + "}").getJSONObject("dlstat").getJSONObject("dlComp").getInt("gpl"));

        // A click on the system download notification opens the system's list of downloads.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS,
                shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }
}
