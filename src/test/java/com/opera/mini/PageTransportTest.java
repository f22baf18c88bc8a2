package com.opera.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.opera.mini.android.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PageServerStandIn;
import standin.ServerStandIn;
import standin.ShadowBreamVM;

@RunWith(RobolectricTestRunner.class)
public class PageTransportTest {
    private ServerStandIn origin;
    private PageServerStandIn pageServer;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        origin = new ServerStandIn(Files.createTempDirectory("origin").toFile());
        pageServer = new PageServerStandIn();
        ServerConfig.serverUrl = pageServer.url();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Application.instance.isReady());
    }

    @After
    public void stop() throws Exception {
        pageServer.close();
        origin.stop();
    }

    private byte[] download(boolean transport, int id) throws Exception {
        byte[] data = new byte[3000];
        new Random(id).nextBytes(data);
        origin.put("dl.example", "/file" + id + ".bin", data);
        File target = new File(activity.getFilesDir(), "file" + id + ".bin");
        AppUtils.proxyMode = transport;
        String url = "http://dl.example/file" + id + ".bin";
        new DownloadTask(url, url, id, target.getPath(), -1, false).start();
        long end = System.currentTimeMillis() + 10000;
        ShadowBreamVM.Call done;
        while ((done = ShadowBreamVM.last("entry", 38)) == null
                || !done.values.equals(Arrays.asList((Object) id, 2))) {
            assertTrue("download " + id + " finished", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        return data;
    }

    @Test
    public void downloadsAreWrittenWholeInBothModes() throws Exception {
        download(false, 11);
        download(true, 12);
        // the transport reply came from the page server in chunks, fetched from the origin
        assertEquals(2, pageServer.requests.get(0).get(29));
        assertEquals("http://dl.example/file12.bin", pageServer.requests.get(0).get(1053));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void platformConnectionsReachTheServers() throws Exception {
        origin.put("cp.example", "/a.txt", "hello".getBytes("UTF-8"));
        DataStore http = Application.platform.openConnection("http://cp.example/a.txt", "GET");
        assertEquals(200, http.readInt());
        assertEquals('h', http.openInput().read());
        assertNotNull(http.getHeader("ETag"));
        http.close();

        // a socket exchange: an empty request frame and the reply's end packet
        pageServer.records = new byte[0];
        DataStore socket = Application.platform.fetchResource(pageServer.url());
        DataOutputStream out = socket.openOutput();
        out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        out.flush();
        assertEquals(0, socket.readInt());
        socket.close();
    }

    private static byte[] records(int status) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(status);
        out.writeUTF(status == 0 ? "OK" : "Not Found");
        out.writeShort(0);
        out.writeByte(1);
        out.writeByte(2);
        out.writeUTF("html");
        out.writeShort(1);
        out.writeUTF("lang");
        out.writeUTF("en");
        out.writeByte(3);
        out.writeUTF("Hello");
        out.writeByte(4);
        out.writeByte(5);
        return bytes.toByteArray();
    }

    private static List<Integer> eventsSince(int from) {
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
        pageServer.records = records(0);
        int from = ShadowBreamVM.calls().size();
        ProtocolHandler handler = new ProtocolHandler("ua", 1, 0, "http://page.example/", false);
        handler.start();
        handler.join(10000);
        assertEquals(Arrays.asList(55, 56, 57, 58, 59), eventsSince(from));
        assertEquals("Hello", ShadowBreamVM.last("event", 57).values.get(0));
        assertEquals("html", ShadowBreamVM.last("event", 58).values.get(0));
        assertEquals("WebClient", ((String) pageServer.requests.get(0).get(1054)).substring(0, 9));

        // a failing status ends the request with event 54 and its code and message
        pageServer.records = records(404);
        from = ShadowBreamVM.calls().size();
        handler = new ProtocolHandler("ua", 1, 0, "http://page.example/missing", false);
        handler.start();
        handler.join(10000);
        assertEquals(Arrays.asList(54), eventsSince(from));
        assertEquals(Arrays.asList((Object) 404, "Not Found", 0), ShadowBreamVM.last("event", 54).values);
    }
}
