/*
 * Exercises the network paths against two local servers: an origin that serves stored files, and a
 * page server that speaks the framed page protocol. Each test launches the activity and points
 * ServerConfig.serverUrl at the page server. Downloads are checked in both direct and page-server
 * mode, platform connections and redirects go through the origin, and page requests are judged by
 * the script events 54 to 60 their record streams produce. Tasks report back from their own
 * threads through ShadowBreamVM calls, so the waits poll Instant's clock with short sleeps.
 */
package com.opera.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.opera.mini.android.AppLauncher;
import com.opera.mini.android.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PageServerStandIn;
import standin.ServerStandIn;
import standin.ShadowBreamVM;
import unnamed.DownloadNotifier;

@RunWith(RobolectricTestRunner.class)
public class PageTransportTest {
    private ServerStandIn origin;
    private PageServerStandIn pageServer;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        origin = new ServerStandIn(Files.createTempDirectory("origin").toFile());
        pageServer = new PageServerStandIn();
        activity = AppLauncher.launch().get();
        // the address read from the settings at start, pointed at the stand-in as the start does
        assertEquals("pageserver.example", new ServerAddress(ServerConfig.serverUrl).host);
        ServerConfig.serverUrl = pageServer.url();
    }

    @After
    public void stop() throws Exception {
        // Both servers are stopped after every test so their ports and threads do not carry over
        // to the next.
        pageServer.close();
        origin.stop();
    }

    private void download(boolean transport, int id) throws Exception {
        byte[] data = new byte[3000];
        // Seeding with the id gives each download its own repeatable bytes.
        new Random(id).nextBytes(data);
        origin.put("dl.example", "/file" + id + ".bin", data);
        File target = new File(activity.getFilesDir(), "file" + id + ".bin");
        // proxyMode picks the route: false fetches from the origin directly, true has the page
        // server fetch it and send it back.
        AppUtils.proxyMode = transport;
        String url = "http://dl.example/file" + id + ".bin";
        new DownloadTask(url, url, id, target.getPath(), -1, true).start();
        // the real clock: System.currentTimeMillis reads the simulated one here
        long end = Instant.now().toEpochMilli() + 10000;
        ShadowBreamVM.Call done;
        // Waits for entry 38 with this id and state 2, the completion; a report from an earlier
        // download or with another state keeps the loop going.
        while ((done = ShadowBreamVM.last("entry", 38)) == null
                || !done.values.equals(Arrays.asList((Object) id, 2))) {
            assertTrue("download " + id + ": " + done, Instant.now().toEpochMilli() < end);
            Thread.sleep(50);
        }
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadsAreWrittenWholeInBothModes() throws Exception {
        DownloadNotifier.getInstance().clearAll();
        download(false, 11);
        // No request at the page server shows that direct mode bypassed it.
        assertTrue(pageServer.requests.isEmpty());
        download(true, 12);
        // the transport reply came from the page server in chunks, fetched from the origin
        assertEquals(2, pageServer.requests.get(0).get(29));
        assertEquals("http://dl.example/file12.bin", pageServer.requests.get(0).get(1053));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The finished downloads have left at least one notification behind.
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());

        // a 404 with no body and no fallback fails the download, and its run ends without a throw
        AppUtils.proxyMode = false;
        String missing = "http://dl.example/missing.bin";
        DownloadTask failed = new DownloadTask(missing, missing, 13, activity.getFilesDir() + "/m", -1,
                true);
        // run is called on this thread instead of start, so the state and the last entry can be
        // checked as soon as it returns.
        failed.run();
        // State 3 is the failure, the same value the script receives in entry 38.
        assertEquals(3, failed.state);
        assertEquals(Arrays.asList((Object) 13, 3), ShadowBreamVM.last("entry", 38).values);
        assertNotNull(shadowOf(nm).getNotification(113));
    }

    @Test
    public void platformConnectionsReachTheServersAndRedirectsAreFollowed() throws Exception {
        origin.put("cp.example", "/a.txt", "hello".getBytes("UTF-8"));
        DataStore http = Application.platform.openConnection("http://cp.example/a.txt", "GET");
        // readInt on an HTTP connection gives the status code first.
        assertEquals(200, http.readInt());
        assertEquals('h', http.openInput().read());
        assertNotNull(http.getHeader("ETag"));
        http.close();
        // an error with no body reads as an empty one
        DataStore missing = Application.platform.openConnection("http://cp.example/none", "GET");
        assertEquals(404, missing.readInt());
        assertEquals(-1, missing.openInput().read());
        missing.close();

        origin.put("cp.example", "/old", new byte[0]);
        // A stored ".headers" file adds response headers for its path, here the Location that
        // makes /old answer 302.
        origin.put("cp.example", "/old.headers", "Location: http://cp.example/a.txt".getBytes("UTF-8"));
        new RedirectFollower("http://cp.example/old").run();
        String followed = "GET http://cp.example/old -> 302, GET http://cp.example/a.txt -> 200]";
        for (int i = 0; i < 100 && !origin.requests().toString().endsWith(followed); i++) {
            Thread.sleep(20); // the stand-in lists a request once it has answered it
        }
        assertTrue(origin.requests().toString().endsWith(followed));

        // a socket exchange: an empty request frame and the reply's end packet
        DataStore socket = Application.platform.fetchResource(pageServer.url());
        DataOutputStream out = socket.openOutput();
        out.write(new byte[11]);
        out.flush();
        assertEquals(0, socket.readInt());
        socket.close();
    }

    @Test
    public void bufferedInputStaysAtItsEnd() throws Exception {
        BufferedInput in = new BufferedInput(new ByteArrayInputStream(new byte[] {7}));
        assertEquals(7, in.read());
        assertEquals(-1, in.read());
        // Once at the end, every further read, single-byte or bulk, keeps returning -1.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[4], 0, 4));
    }

    /**
     * Writes a type byte before each record: 1 with the status and its message, 2 with an element
     * name and one attribute pair when open is true, 3 with the text, then 4 and 5 with no body.
     */
    private static byte[] records(int status, String text, boolean open) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(status);
        out.writeUTF(status == 0 ? "OK" : "Not Found");
        out.writeShort(0);
        out.writeByte(1);
        if (open) {
            out.writeByte(2);
            out.writeUTF("html");
            out.writeShort(1);
            out.writeUTF("lang");
            out.writeUTF("en");
        }
        out.writeByte(3);
        out.writeUTF(text);
        out.writeByte(4);
        out.writeByte(5);
        return bytes.toByteArray();
    }

    /** Runs a page request to its end; returns the events 54-60 it posted. */
    private static List<Integer> request(String url) throws Exception {
        // Calls before this index belong to earlier requests, so only the calls added after it are
        // scanned.
        int from = ShadowBreamVM.calls().size();
        ProtocolHandler handler = new ProtocolHandler("ua", 1, 0, url, false);
        handler.start();
        // Waits at most 10 s for the handler thread; a handler still running would leave only part
        // of the events.
        handler.join(10000);
        List<Integer> events = new ArrayList<>();
        List<ShadowBreamVM.Call> calls = ShadowBreamVM.calls();
        for (ShadowBreamVM.Call c : calls.subList(from, calls.size())) {
            if (c.kind.equals("event") && c.id >= 54 && c.id <= 60) {
                events.add(c.id);
            }
        }
        return events;
    }

    @Test
    public void protocolRecordsBecomeEvents() throws Exception {
        StringBuilder text = new StringBuilder();
        // Base-36 numbers under 2000, joined by spaces, give varied text until it reaches 20000
        // characters.
        for (Random r = new Random(7); text.length() < 20000; ) {
            text.append(Integer.toString(r.nextInt(2000), 36)).append(' ');
        }
        // 20 KB of text, deflated into many packets, arrives whole
        pageServer.records = records(0, text.toString(), true);
        // The events follow the records in order: 56 for the open element with its attribute, 57
        // for the text, 58 for its close.
        assertEquals(Arrays.asList(55, 56, 57, 58, 59), request("http://page.example/"));
        assertEquals("event 56 [\"html\", [\"lang\", \"en\"]]", ShadowBreamVM.last("event", 56).toString());
        assertEquals(text.toString(), ShadowBreamVM.last("event", 57).values.get(0));
        assertEquals("html", ShadowBreamVM.last("event", 58).values.get(0));
        assertEquals("WebClient", ((String) pageServer.requests.get(0).get(1054)).substring(0, 9));
        // read a byte at a time, the reply ends only once the inflater has given out its tail
        pageServer.records = ("Hello" + " ".repeat(380)).getBytes("UTF-8");
        ResponseStream reply = PageConnection.request(new Object[114], new int[114], 0, false);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (int b; (b = reply.read()) >= 0; ) {
            got.write(b);
        }
        assertArrayEquals(pageServer.records, got.toByteArray());

        // an end record with no element open posts nothing and leaves the script to the next call
        pageServer.records = records(0, "Hello", false);
        // Without the element records there is no 56 or 58, while 55, 57 and 59 still come.
        assertEquals(Arrays.asList(55, 57, 59), request("http://page.example/"));

        // a failing status ends the request with event 54 and its code and message
        pageServer.records = records(404, "", true);
        assertEquals(Arrays.asList(54), request("http://page.example/missing"));
        // Event 54 carries the status, the message records wrote for it, and null.
        assertEquals(Arrays.asList((Object) 404, "Not Found", null), ShadowBreamVM.last("event", 54).values);

        // another encoding is refused with event 60
        pageServer.records = new byte[] {2};
        assertEquals(Arrays.asList(60), request("http://page.example/"));
        // Event 60 carries the refusal message and 0.
        assertEquals(Arrays.asList((Object) "Unsupported encoding", 0), ShadowBreamVM.last("event", 60).values);

        // an unreachable server: the request thread's failure reaches the script as event 54
        pageServer.close();
        // With the page server closed no reply arrives, and event 54 carries 0 as its status.
        assertEquals(Arrays.asList(54), request("http://page.example/"));
        assertEquals(0, ShadowBreamVM.last("event", 54).values.get(0));
    }
}
