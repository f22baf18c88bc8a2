/*
 * Crashes a thread after CrashHandler has been installed over a recording default handler. It
 * checks that one report reached the server before that earlier handler ran. The report's
 * breadcrumbs and URL come from CrashExtrasProvider, which is then queried directly by path.
 */
package com.opera.mini.android.crashhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import standin.ServerStandIn;

/** Job 25: an uncaught exception is reported to the crash server, then handed on. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportIsPostedWithBreadcrumbsThenThePreviousHandlerRuns() throws Exception {
        ServerStandIn server = new ServerStandIn(tmp.newFolder());
        // The JVM-wide default handler is saved so the finally block can restore it for later
        // tests.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Robolectric reports pid 0; the report reads this process's /proc/PID/maps.
            ShadowProcess.setPid((int) ProcessHandle.current().pid());
            CrashExtrasProvider provider = Robolectric.setupContentProvider(CrashExtrasProvider.class,
                    "com.oupeng.mini.classic.crashhandler");
            final List<String> handedOn = new ArrayList<>();
            // The message includes how many requests the server holds when this handler runs, so
            // "after 1 report" proves the report was sent first.
            Thread.setDefaultUncaughtExceptionHandler((t, e) ->
                    handedOn.add(e.getMessage() + " after " + server.requests().size() + " report"));
            // Installed after the recording handler, so that handler is the one the crash is
            // handed on to.
            CrashHandler.init(RuntimeEnvironment.getApplication());
            CrashExtrasProvider.recordUrl("Created");
            CrashExtrasProvider.recordUrl("Running");

            Thread crasher = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "crasher");
            crasher.start();
            // Waits at most 20 seconds for the crash to be handled on the crasher thread.
            crasher.join(20000);

            assertEquals("[boom after 1 report]", handedOn.toString());
            ServerStandIn.Request report = server.requests().get(0);
            assertEquals("POST http://crashreports.example/upload.php", report.method + " " + report.url);
            String body = new String(report.body, StandardCharsets.UTF_8);
            // Breadcrumbs run newest first, each followed by "<-", so Running precedes Created.
            assertTrue(body, body.contains("LIFECYCLE_STATUS=\"Running<-Created<-<unknown><-\""));
            assertTrue(body, body.contains("filename=\"crashlog.log\""));
            assertTrue(body, body.contains("java.lang.IllegalStateException: boom"));
            // the provider answers the URL and breadcrumb queries the report is built from
            com.opera.mini.android.AppInfoProvider.recordUrl("http://example.com/page?q=1");
            // Path 2 answers the URL recorded last and path 3 the breadcrumb chain, while an
            // unknown path such as 9 gives null.
            assertEquals("http://example.com/page?q=1", answer(provider, "2"));
            assertEquals("Running<-Created<-<unknown><-", answer(provider, "3"));
            assertEquals(null, provider.query(Uri.parse("content://com.oupeng.mini.classic.crashhandler/9"),
                    null, null, null, null));
        } finally {
            // Restoring the handler and stopping the server run even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(saved);
            server.stop();
        }
    }

    /**
     * Reads the first column of the first row the provider returns for a path.
     */
    private static String answer(CrashExtrasProvider provider, String path) {
        Cursor c = provider.query(Uri.parse("content://com.oupeng.mini.classic.crashhandler/" + path),
                null, null, null, null);
        c.moveToFirst();
        return c.getString(0);
    }
}
