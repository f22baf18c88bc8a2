/*
 * Builds documents from hand-encoded node records and checks text search, cursor painting,
 * trimming of an empty node, a node's clipboard actions, and saving an image from a local HTTP
 * server. Each test launches the app first so that Application.platform and Application.instance
 * exist. node appends a record to the shared bytes and returns its offset, which then serves as
 * the node's handle in searches, actions and getNodeValue. Positions are relative: each node's x
 * and y add to the previous node's, so the second node, at 0 and 30, sits at 10 and 50.
 */
package com.opera.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import com.opera.mini.android.AppLauncher;

import standin.ServerStandIn;

/** Job 34: find in page over a document, a node's actions, the text cursor. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
    /**
     * Puts 64 in the bits from 10 up and 20 in the bits from 3 up, 65536 + 160 = 65696, the same
     * pair passed to getFont below, so widths measured with font match the nodes' text.
     */
    private static final int FONT = 64 << 10 | 20 << 3;
    /**
     * Nodes build up here in write order, so each document holds every node the test has written.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Font font;

    @Before
    public void start() throws Exception {
        AppLauncher.launch();
        font = Application.platform.getFontSource().getFont(64, 0, 20);
    }

    /** A node: type, x and y relative to the node before, width, height, font, no entries, text. */
    private int node(int type, int x, int y, String text) throws IOException {
        // The size before writing is where the node begins, and that offset is returned as its
        // handle.
        int offset = bytes.size();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(0);
        out.writeShort(200);
        out.writeShort(10);
        out.write(new byte[5]);
        out.writeShort(FONT);
        out.writeByte(0);
        // writeUTF puts a two-byte length before the modified UTF-8 text, so a record's length
        // depends on its text.
        out.writeUTF(text);
        return offset;
    }

    @Test
    public void findInPageGivesRectanglesPerLinePiece() throws Exception {
        node(84, 10, 20, "Hello world");
        int second = node(84, 0, 30, "say hello");
        Document doc = new Document(bytes.toByteArray(), 100);

        TextSearch hello = new TextSearch();
        // The search ignores case: "HELLO" matches both "Hello" and "hello", giving two segments.
        hello.find(doc, 0, "HELLO");
        assertEquals(2, hello.getSegmentCount());
        // node, first char, chars, x in the node, row, width, height, node x and y, match
        int h = font.getHeight();
        assertEquals(Arrays.asList(0, 0, 5, 0, 0, font.measureString("Hello"), h, 10, 20, 0), row(hello.getSegment(0)[0]));
        // In the second node "hello" starts at character 4, so its x inside the node is the width
        // of "say ", and the node's absolute position is 10 and 50.
        assertEquals(Arrays.asList(second, 4, 5, font.measureString("say "), 0, font.measureString("hello"), h, 10, 50, 1),
                row(hello.getSegment(1)[0]));
        assertEquals(1, hello.getLineSegments(second).size());

        // a match across the line break between the nodes gives a piece in each
        TextSearch across = new TextSearch();
        across.find(doc, 0, "world say");
        int[][] pieces = across.getSegment(0);
        assertEquals(Arrays.asList(0, second), Arrays.asList(pieces[0][0], pieces[1][0]));
        // Field 5 of each piece is its width and covers only that node's part of the match.
        assertEquals(Arrays.asList(font.measureString("world"), font.measureString("say")), Arrays.asList(pieces[0][5], pieces[1][5]));

        TextSearch none = new TextSearch();
        none.find(doc, 0, "hellos");
        // An extra character past every occurrence leaves no segments at all.
        assertFalse(none.hasSegments());

        // the cursor before the fifth character of the second node, as an I-beam
        CursorPainter cursor = new CursorPainter(doc);
        cursor.setPosition(second, 0, 4);
        cursor.setVisible(true);
        final List<List<Integer>> rects = new ArrayList<>();
        // The proxy records the first four arguments of every Graphics call, whatever the method,
        // so each entry in rects is a drawn rectangle as x, y, width and height.
        Graphics g = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class<?>[] {Graphics.class},
                (proxy, method, args) -> {
                    rects.add(Arrays.asList((Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3]));
                    return null;
                });
        cursor.paintCursor(g, 0, 0, 0);
        // The node's absolute x, 10, plus the width of the four characters before the cursor.
        int x = 10 + font.measureString("say ");
        // The I-beam is three rectangles: a 3-wide top bar from x - 1, a 1-wide stem as tall as
        // the font, and a 3-wide bottom bar on the stem's last row.
        assertEquals(Arrays.asList(Arrays.asList(x - 1, 50, 3, 1), Arrays.asList(x, 50, 1, h), Arrays.asList(x - 1, 50 + h - 1, 3, 1)), rects);
    }

    @Test
    public void anEmptyNodeTrimsNothing() throws Exception {
        node(84, 0, 0, "");
        // The empty node is checked through both trim helpers, each of which must give 0 for text
        // of length 0.
        DocumentNode empty = new DocumentNode(new Document(bytes.toByteArray(), 100), 0, 0, 0);
        assertEquals(0, empty.getTrimOffset(true));
        assertEquals(0, empty.getTrimmedLength(true));
    }

    private static List<Integer> row(int[] segment) {
        List<Integer> values = new ArrayList<>();
        for (int v : segment) {
            values.add(v);
        }
        return values;
    }

    @Test
    public void nodeActionsGoThroughTheClipboard() throws Exception {
        // A plain text node, then the password field whose offset is passed to DownloadItem as its
        // last argument.
        node(84, 0, 0, "Password:");
        int password = node(112, 0, 0, "secret");
        Document doc = new Document(bytes.toByteArray(), 100);
        DownloadItem item = new DownloadItem(doc, 0, 0, "http://example.com/", null, null, password);
        // Action 7 copies the item's URL to the clipboard.
        item.performAction(7);
        assertEquals("http://example.com/", Application.instance.getClipboard().getText());
        // a password is copied as stars, then cleared
        item.performAction(5);
        assertEquals("******", Application.instance.getClipboard().getText());
        assertEquals("", doc.getNodeValue(password));
        Application.instance.getClipboard().setText("pasted");
        // Action 6 pastes the clipboard text into the field.
        item.performAction(6);
        assertEquals("pasted", doc.getNodeValue(password));
    }

    @Test
    public void savingAnImageKeepsItOrLeavesNothingWhenTheFetchFails() throws Exception {
        ServerStandIn server = new ServerStandIn(Files.createTempDirectory("origin").toFile());
        // Exceptions on the save threads are collected instead of ending the run, so the empty
        // list checked below shows that neither save threw.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> uncaught = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            // Saving needs external storage reported as mounted, so the environment is set before
            // the first save.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            server.put("img.example", "/cat.png", new byte[] {1, 2, 3});
            save("http://img.example/cat.png");
            // the missing one answers 404
            save("http://img.example/gone.png");
            File folder = new File(Application.fileStore.getDownloadPath(null));
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(folder, "cat.png").toPath()));
            assertFalse(new File(folder, "gone.png").exists());
            assertEquals("[]", uncaught.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
            server.stop();
        }
    }

    /** Action 2 on an image, then waits for the thread it saves on. */
    private void save(String src) throws InterruptedException {
        // Snapshots the live threads so that every thread performAction starts can be joined
        // afterwards, each for at most 20 s.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        new DownloadItem(new Document(bytes.toByteArray(), 100), 0, 0, null, src, "image/png", 0).performAction(2);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) {
                t.join(20000);
            }
        }
    }
}
