/*
 * Runs one HTTP download through DownloadTask against a local origin server and checks the
 * download statistics that native call -622 returns and -623 clears. completions counts entry 38
 * calls carrying task id 7 and state 2, which tells when and how often the completion reached the
 * script. The report comes back as the inside of a JSON object, so stats wraps it in braces and
 * reads its "dlstat" object.
 */
package com.opera.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.opera.mini.android.AppLauncher;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;
import standin.ShadowBreamVM;

/** Job 21: a download's start and completion counted, -622 takes the report and -623 clears it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadStatisticsTest {
    private static JSONObject stats() throws Exception {
        // The first item of the native call's result is the report text without its outer braces,
        // which are added here.
        return new JSONObject("{" + AppLauncher.callNative(-622).get(0) + "}").getJSONObject("dlstat");
    }

    private static long completions() {
        return ShadowBreamVM.calls().stream().filter(c -> c.kind.equals("entry") && c.id == 38
                && c.values.equals(java.util.Arrays.asList(7, 2))).count();
    }

    @Test
    public void startsAndCompletionsAreCounted() throws Exception {
        AppLauncher.launch();
        // -623 clears counts left from launch, so the counts checked below start at zero.
        AppLauncher.callNative(-623);
        ServerStandIn origin = new ServerStandIn(Files.createTempDirectory("origin").toFile());
        try {
            byte[] data = new byte[3000];
            // One non-zero byte makes the file comparison fail if bytes are lost or shifted.
            data[7] = 7;
            origin.put("apl.oupeng.com", "/a.apk", data);
            File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.apk");
            // the script sets up the file store, then starts an HTTP download whose size is known
            Application.platform.getSettings();
            // With proxyMode false the download goes straight to the origin instead of through the
            // page server.
            AppUtils.proxyMode = false;
            new DownloadTask("http://apl.oupeng.com/a.apk", "http://apl.oupeng.com/a.apk", 7, target.getPath(), data.length, true).start();
            // Polls every 20 ms on the real clock, for at most 10 s, until the completion reaches
            // the script.
            for (long end = java.time.Instant.now().toEpochMilli() + 10000; completions() == 0; Thread.sleep(20)) {
                assertTrue("completed", java.time.Instant.now().toEpochMilli() < end);
            }
            // The extra pause gives any second completion time to arrive before the count is
            // checked.
            Thread.sleep(300);
            assertArrayEquals(data, Files.readAllBytes(target.toPath()));
            // the completion is reported once
            assertEquals(1, completions());
        } finally {
            origin.stop();
        }
        JSONObject json = stats();
        assertEquals(1, json.getJSONObject("dlStart").getInt("apl"));
        assertEquals(1, json.getJSONObject("dlComp").getInt("apl"));
        // not a package the device can read
        assertEquals(1, json.getJSONObject("dlComp").getInt("aplivld"));
        assertEquals(35, json.getInt("apil"));

        // what comes while the report is out is kept for the next one
        Application.platform.setStatus("http://gpl.oupeng.com/c.apk");
        // -623 clears only what the last -622 reported, so the start recorded after that report
        // survives, while the completions go back to empty.
        AppLauncher.callNative(-623);
        json = stats();
        assertEquals("{\"gpl\":1}", json.getJSONObject("dlStart").toString());
        assertEquals(0, json.getJSONObject("dlComp").length());
    }
}
