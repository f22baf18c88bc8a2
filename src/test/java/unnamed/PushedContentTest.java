package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.opera.mini.Application;
import com.opera.mini.android.AppLauncher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;
import standin.ShadowBreamVM;

/** Jobs 12-18 on the running program: pushed content from the content server stand-in to the script. */
@RunWith(RobolectricTestRunner.class)
public class PushedContentTest {
    /**
     * A new folder per test roots the server's files, so served content never carries over between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerStandIn server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ServerStandIn(tmp.newFolder());
        // Each test starts with fresh managers, as a fresh process would; onInit builds them.
        for (Class<?> c : new Class<?>[] {PushedContentManager.class, SpeedDialManager.class, SplashManager.class,
                ModuleManager.class, PopModuleManager.class, ExternalMarketingManager.class, StartPageParser.class}) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            Constructor<?> create = c.getDeclaredConstructors()[0];
            create.setAccessible(true);
            // The last two are built with their class, the others on first use.
            field.set(null, c == ExternalMarketingManager.class || c == StartPageParser.class ? create.newInstance() : null);
        }
        // Static callbacks registered in an earlier test are dropped along with the instances.
        ModuleManager.moduleCallbacks.clear();
    }

    /**
     * Starts the program; the script gives the size it lays thumbnails out at (native -631), which
     * deploys the preinstalled favourites on a fresh install.
     */
    private void launch() throws Exception {
        AppLauncher.launch();
        // The arguments 30 and 40 come back as h=30 and w=40 in the icon request, and the deployed
        // news.png is 40 pixels wide.
        AppLauncher.callNative(-631, 30, 40);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(String path, String text, long modified) throws IOException {
        server.put("cp.example", path, text.getBytes("UTF-8")).setLastModified(modified);
    }

    /**
     * Returns the first value that is neither null nor FALSE, polling every 50 ms for up to 20
     * seconds of wall-clock time.
     */
    private static <T> T await(Callable<T> check) throws Exception {
        long end = java.time.Instant.now().toEpochMilli() + 20000;
        T value;
        while ((value = check.call()) == null || Boolean.FALSE.equals(value)) {
            if (java.time.Instant.now().toEpochMilli() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
        return value;
    }

    /**
     * Collects, in request order, the response statuses of the requests for this store's config.
     */
    private List<Integer> statuses(String type) {
        List<Integer> statuses = new ArrayList<Integer>();
        for (ServerStandIn.Request r : server.requests()) {
            if (r.url.contains("/" + type + "/config")) {
                statuses.add(r.status);
            }
        }
        return statuses;
    }

    /**
     * Makes every registered store due and runs refresh rounds (native -626) until one fetches the
     * store's config; returns the next check the round then schedules for it.
     */
    private long refresh(final String type) throws Exception {
        // Requests already made before this call, so only a new one ends the wait.
        final int seen = statuses(type).size();
        final SharedPreferences prefs = context.getSharedPreferences("oupeng_pushed_content", 0);
        // With the saved check time gone, the store counts as due when it registers again.
        prefs.edit().remove(type + "next_check_time").commit();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                PushedContentManager manager = PushedContentManager.getInstance();
                // The in-memory check times are set to 0 on every poll, because a round may have
                // rescheduled a store since the last poll.
                for (Object store : manager.nextCheckTimes.keySet()) {
                    manager.nextCheckTimes.put(store, 0L);
                }
                // Native -626 runs one refresh round; the sleep gives its fetch time to reach the
                // server before the statuses are counted again.
                AppLauncher.callNative(-626);
                Thread.sleep(100);
                return statuses(type).size() > seen;
            }
        });
        return await(new Callable<Long>() {
            public Long call() {
                // A time of 0 means the round has not saved its schedule yet, and null keeps await
                // polling.
                long next = prefs.getLong(type + "next_check_time", 0);
                return next > 0 ? next : null;
            }
        });
    }

    private static int count(String kind, int id) {
        int n = 0;
        for (ShadowBreamVM.Call c : ShadowBreamVM.calls()) {
            if (c.kind.equals(kind) && c.id == id) {
                n++;
            }
        }
        return n;
    }

    /**
     * Skips calls recorded before index "before", so an older call with the same kind and id does
     * not count.
     */
    private static ShadowBreamVM.Call awaitNew(final String kind, final int id, final int before) throws Exception {
        return await(new Callable<ShadowBreamVM.Call>() {
            public ShadowBreamVM.Call call() {
                List<ShadowBreamVM.Call> calls = ShadowBreamVM.calls();
                for (int i = before; i < calls.size(); i++) {
                    if (calls.get(i).kind.equals(kind) && calls.get(i).id == id) {
                        return calls.get(i);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Decodes a speed-dial blob: a byte count, then for each item an int id, and when items is
     * true a URL, a title and an int-length icon, written as "id url title icon;" with "-" for an
     * icon of length 0.
     */
    private static String speedDials(Object blob, boolean items) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) blob));
        StringBuilder sb = new StringBuilder();
        for (int n = in.readByte(); n > 0; n--) {
            sb.append(in.readInt());
            if (items) {
                sb.append(' ').append(in.readUTF()).append(' ').append(in.readUTF());
                int length = in.readInt();
                in.skipBytes(length);
                sb.append(' ').append(length > 0 ? "icon" : "-");
            }
            sb.append(';');
        }
        return sb.toString();
    }

    /**
     * Config header shared by the Favorites pushes, with icons fetched under the given resource
     * path.
     */
    private static final String FAVORITES =
            "<Favorites checkInterval=\"60\" resourcePath=\"http://cp.example/Favorites/res\">";

    @Test
    public void refreshStoresA200KeepsA304AndSchedulesTheNextCheck() throws Exception {
        launch();
        serve("/LeftScreenTopsearch/config.xml", "<LeftScreenTopsearch checkInterval=\"30\"><![CDATA["
                + "{\"doc.type\":\"topsearch\",\"doc.version\":1,\"doc.visible\":false,\"doc.content\":{}}"
                + "]]></LeftScreenTopsearch>", 1000000000000L);
        // The first round fetches with status 200. The second gets a 304 because the Last-Modified
        // time has not changed, yet it schedules the next check just the same.
        for (int round = 0; round < 2; round++) {
            // 30 minutes on from now.
            assertEquals(System.currentTimeMillis() + 1800000, refresh("LeftScreenTopsearch"), 5000);
        }
        assertEquals("[200, 304]", statuses("LeftScreenTopsearch").toString());
        // Only the 200 pushes content to the script, so event 48 is raised once.
        assertEquals(1, count("event", 48));
        assertEquals("Sun, 09 Sep 2001 01:46:40 GMT", context.getSharedPreferences("oupeng_pushed_content", 0)
                .getString("LeftScreenTopsearchlast_modified", null));
        // The body of the 200 response has been stored where ContentSource reads it.
        assertTrue(new ContentSource(ContentType.LEFT_SCREEN_TOP_SEARCH).readText().contains("topsearch"));
    }

    private static String favorite(int id, String title, String thumb) {
        return "<Favorite id=\"" + id + "\" url=\"http://" + thumb + "/\" title=\"" + title + "\" thumb=\"" + thumb + "\"/>";
    }

    @Test
    public void speedDialsPushTheDiffRePushItAndAnswerTheScript() throws Exception {
        launch();
        for (String thumb : new String[] {"a.png", "b.png"}) {
            // Icons are served under the size path 40/30.
            serve("/Favorites/res/40/30/" + thumb, "icon " + thumb, 1000000000000L);
        }
        serve("/Favorites/config.xml", FAVORITES + favorite(10003, "A", "a.png") + favorite(10002, "B", "b.png")
                + "</Favorites>", 1000000000000L);
        int before = ShadowBreamVM.calls().size();
        refresh("Favorites");
        // The first push is diffed against the preinstalled News (10001) and Search (10002).
        List<Object> diff = awaitNew("entry", 9, before).values;
        // The values are read as the id order at 0, updated items at 1, new items at 2 and removed
        // ids at 3. The updated 10002 carries an empty URL but a new title and icon, and 10001 is
        // removed.
        assertEquals("10002  B icon;|10003 http://a.png/ A icon;|10001;", speedDials(diff.get(1), true) + "|"
                + speedDials(diff.get(2), true) + "|" + speedDials(diff.get(3), false));

        serve("/Favorites/config.xml", FAVORITES + favorite(10001, "A2", "a.png") + favorite(10003, "C", "a.png")
                + "</Favorites>", 1000000100000L);
        before = ShadowBreamVM.calls().size();
        refresh("Favorites");
        // Against the previous push, 10003 keeps its a.png icon, so its update carries only the
        // title C and no icon ("-"). 10001 comes back as a new item, and 10002 is removed.
        diff = awaitNew("entry", 9, before).values;
        assertEquals("10001;10003;", speedDials(diff.get(0), false));
        assertEquals("10003  C -;", speedDials(diff.get(1), true));
        assertEquals("10001 http://a.png/ A2 icon;", speedDials(diff.get(2), true));
        assertEquals("10002;", speedDials(diff.get(3), false));
        // Value 4 is 0 for a pushed diff; it is 1 for the deployment of the preinstalled
        // favourites.
        assertEquals(0, diff.get(4));

        // Natives -629 and -628 drop items from later pushes; the unacknowledged diff is pushed
        // again at the next start, 10 seconds on.
        AppLauncher.callNative(-629, 10003);
        AppLauncher.callNative(-628, new int[] {10001});
        launch();
        diff = awaitNew("entry", 9, 0).values;
        // After the drops, only the id order and the removal of 10002 remain in the re-pushed
        // diff.
        assertEquals("10001;10003;|||10002;", speedDials(diff.get(0), false) + "|" + speedDials(diff.get(1), true)
                + "|" + speedDials(diff.get(2), true) + "|" + speedDials(diff.get(3), false));

        // Native -630 acknowledges it.
        File lastTime = new File(context.getFilesDir(), "oupeng/pushedcontent/Favorites/configLastTime.xml");
        // This file holds the diff that has not been acknowledged yet, and native -630 deletes it.
        assertTrue(lastTime.exists());
        AppLauncher.callNative(-630);
        assertFalse(lastTime.exists());

        // Native -632: the site's thumbnail from the icon server, at the thumbnail size.
        AppLauncher.callNative(-632, "http://news.example/");
        List<Object> thumbnail = awaitNew("entry", 10, 0).values;
        assertEquals("http://news.example/", thumbnail.get(1));
        byte[] icon = (byte[]) thumbnail.get(0);
        // The icon starts with its own length: an int counting the bytes after the first 4.
        assertEquals(icon.length - 4, new DataInputStream(new ByteArrayInputStream(icon)).readInt());
        // Byte 5 is the second byte of a PNG signature, which begins right after the length.
        assertEquals('P', icon[5]);
        assertTrue(server.requests().get(server.requests().size() - 1).url.endsWith("&w=40&h=30"));
    }

    @Test
    public void preinstalledFavouritesAreDeployedOnce() throws Exception {
        launch();
        List<Object> push = ShadowBreamVM.last("entry", 9).values;
        assertEquals("10001 http://news.example/ News icon;10002 http://search.example/ Search icon;",
                speedDials(push.get(2), true));
        // Value 4 is 1 for the deployment of the preinstalled favourites.
        assertEquals(1, push.get(4));
        File dir = new File(context.getFilesDir(), "oupeng/pushedcontent/Favorites");
        // The preinstalled icon is stored at the thumbnail width of 40.
        assertEquals(40, android.graphics.BitmapFactory.decodeFile(new File(dir, "res/news.png").getPath()).getWidth());
        // The version file records that deployment has run, so it is not repeated.
        assertEquals("1", FileUtils.readString(new File(dir, "version"), java.nio.charset.Charset.defaultCharset()));

        AppLauncher.callNative(-631, 30, 40);
        // A second size report does not deploy again, so entry 9 stays at one call.
        assertEquals(1, count("entry", 9));
    }

    @Test
    public void startPageLinksReachEntry7WithTheirIcons() throws Exception {
        launch();
        serve("/StartPageLink/res/mail.png", "normal", 1000000000000L);
        serve("/StartPageLink/res/mail_f.png", "focus!", 1000000000000L);
        serve("/StartPageLink/config.xml", "<StartPageLink resourcePath=\"http://cp.example/StartPageLink/res\">"
                + "<linkItem label=\"Mail\" url=\"http://mail.example/\">"
                + "<Resource name=\"normalIcon\" fileName=\"mail.png\"/><Resource name=\"focusIcon\" fileName=\"mail_f.png\"/>"
                + "</linkItem><linkItem label=\"No icons\" url=\"http://x.example/\"/></StartPageLink>", 1000000000000L);
        refresh("StartPageLink");
        // Layout: a byte count, then for each link its label and URL as strings, followed by its
        // normal and focus icons, each as a short length and that many bytes.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                (byte[]) awaitNew("entry", 7, 0).values.get(0)));
        // Only the item with both icons is kept.
        assertEquals(1, in.readByte());
        assertEquals("Mail http://mail.example/", in.readUTF() + " " + in.readUTF());
        byte[] normal = new byte[in.readShort()];
        in.readFully(normal);
        byte[] focus = new byte[in.readShort()];
        in.readFully(focus);
        assertEquals("normal focus!", new String(normal) + " " + new String(focus));
        // End of stream: the link without icons was not written.
        assertEquals(-1, in.read());
    }

    @Test
    public void leftScreenContentReachesEvent48AsTheParsedBinary() throws Exception {
        launch();
        String search = "{\"node.type\":\"search\",\"hotwords\":[{\"text\":\"news\",\"url\":\"http://n.example/\"}],"
                + "\"searchengines\":[{\"text\":\"Find\",\"icon\":\"logo\",\"font\":\"title\",\"url\":\"http://s.example/?q=%s\"}]}";
        String doc = "{\"doc.type\":\"topsearch\",\"doc.version\":1,\"doc.fonts\":{\"title\":{\"color\":\"#336699\"}},"
                + "\"doc.images\":{\"logo\":\"R0lG\"},\"doc.content\":" + search + "}";
        serve("/LeftScreenTopsearch/config.xml", "<LeftScreenTopsearch><![CDATA[" + doc + "]]></LeftScreenTopsearch>",
                1000000000000L);
        refresh("LeftScreenTopsearch");
        byte[] data = (byte[]) awaitNew("event", 48, 0).values.get(0);
        // What reaches event 48 is exactly StartPageParser's output for the pushed document.
        assertArrayEquals(com.opera.mini.StartPageParser.parse(doc), data);
        // Page type 48, format 0, visible, 24 fonts: black, 11 colours plain and bold, "title".
        assertArrayEquals(new byte[] {48, 0, 1, 0, 24}, java.util.Arrays.copyOf(data, 5));
        String text = new String(data, "ISO-8859-1");
        // ISO-8859-1 maps each byte to one char, so substrings of the binary can be searched as
        // text.
        assertTrue(text.contains("GIF") && text.contains("news") && text.contains("Find") && text.contains("?q=%s"));
        // An engine without %s rejects the whole document.
        assertNull(com.opera.mini.StartPageParser.parse(doc.replace("?q=%s", "?q=")));
    }

    @Test
    public void splashPicksThePushedImageInItsWindowElseThePreinstalledOne() throws Exception {
        launch();
        SplashInfo preinstalled = SplashManager.getInstance().getSplash();
        // With no push, the preinstalled splash is used: 32 pixels wide, shown for 2000 ms.
        assertEquals(32, preinstalled.getBitmap().getWidth());
        assertEquals(2000, preinstalled.getDuration());
        byte[] png = IoUtils.readBytes(context.getAssets().open("preinstall/favorites/res/news.png"));
        server.put("cp.example", "/SplashScreen/res/1/0/s.png", png);
        // Splash windows are given in seconds.
        long now = System.currentTimeMillis() / 1000;
        serve("/SplashScreen/config.xml", "<SplashScreen resourcePath=\"http://cp.example/SplashScreen/res\">"
                + "<Resource fileName=\"s.png\" startTime=\"" + (now - 60) + "\" endTime=\"" + (now + 3600) + "\"/>"
                + "</SplashScreen>", 1000000000000L);
        refresh("SplashScreen");
        SharedPreferences prefs = context.getSharedPreferences("splash_pref", 0);
        assertTrue(prefs.getBoolean("push_splash_on", false));
        // Release drops the loaded splash, so the next getSplash reads the preferences and files
        // again.
        SplashManager.getInstance().release();
        SplashInfo pushed = SplashManager.getInstance().getSplash();
        assertEquals(16, pushed.getBitmap().getWidth());
        assertEquals(2000, pushed.getDuration());

        // Out of its window (it ended an hour ago) the pushed splash gives way to the preinstalled
        // one, shown over 72 hours.
        prefs.edit().putLong("push_splash_end_time", now - 3600)
                .putLong("preinstall_splash_first_show_time", 0).commit();
        SplashManager.getInstance().release();
        // The preinstalled splash is written to files again, so the test waits for the file before
        // reading it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return new File(context.getFilesDir(), "preinstall/splash/splash_bg").isFile();
            }
        });
        SplashInfo later = SplashManager.getInstance().getSplash();
        assertEquals(32, later.getBitmap().getWidth());
        // The preinstalled splash in this case runs for 1500 ms rather than 2000.
        assertEquals(1500, later.getDuration());
    }

    private static final String MARKETING = "<ExternalMarketing ver=\"1.0\" resourcePath=\"http://cp.example/ExternalMarketing/res\">"
            + "<Activity id=\"a1\" title=\"T\" desc=\"D\" url=\"http://ad.example/\" cancelBt=\"No\" okBt=\"Go\" status=\"true\"/>"
            + "<Resource name=\"image\" fileName=\"ad.png\"/></ExternalMarketing>";

    @Test
    public void externalMarketingShowsAnEligibleActivityOnce() throws Exception {
        launch();
        serve("/ExternalMarketing/res/ad.png", "image", 1000000000000L);
        serve("/ExternalMarketing/config.xml", MARKETING, 1000000000000L);
        refresh("ExternalMarketing");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                (byte[]) ShadowBreamVM.last("event", 8).values.get(0)));
        // Event 8 layout: five strings, an int, two strings, then two ints. The cancel button has
        // an empty URL, and Go carries the activity's URL.
        assertEquals("dialog T D No  0 Go http://ad.example/ 1 5", in.readUTF() + " " + in.readUTF() + " "
                + in.readUTF() + " " + in.readUTF() + " " + in.readUTF() + " " + in.readInt() + " " + in.readUTF()
                + " " + in.readUTF() + " " + in.readInt() + " " + in.readInt());

        // The same activity pushed again is not shown again.
        serve("/ExternalMarketing/config.xml", MARKETING + " ", 1000000100000L);
        refresh("ExternalMarketing");
        assertEquals("[200, 200]", statuses("ExternalMarketing").toString());
        assertEquals(1, count("event", 8));
    }

    private static final String MESSAGE_BOX = "{\"next_ping\":30,\"version\":1,\"list\":[{\"id\":\"m1\",\"type\":\"dialog\","
            + "\"layout\":\"text\",\"title\":\"Hi\",\"text\":\"Hello\",\"btn\":[{\"name\":\"Open\","
            + "\"weight\":\"normal\",\"action\":\"open\",\"url\":\"http://x.example/\"},"
            + "{\"name\":\"Close\",\"action\":\"close\"}]}]}";

    @Test
    public void messageBoxShowsTheDueMessageAndNative635TurnsItOff() throws Exception {
        // The message is served before launch, so the first check finds it.
        serve("/MessageBox/config.json", MESSAGE_BOX, 1000000000000L);
        // Once the network is ready the program checks the module 3 seconds on; a second passes meanwhile.
        launch();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                (byte[]) awaitNew("event", 8, 0).values.get(0)));
        assertEquals("dialog Hi Hello Open http://x.example/ 0 Close  1 0", in.readUTF() + " " + in.readUTF() + " "
                + in.readUTF() + " " + in.readUTF() + " " + in.readUTF() + " " + in.readInt() + " " + in.readUTF()
                + " " + in.readUTF() + " " + in.readInt() + " " + in.readInt());
        // A next_ping of 60 seconds or less is checked again a day on.
        await(new Callable<Boolean>() {
            public Boolean call() {
                // A positive next ping is saved once the check has handled the message.
                return PreferenceStore.getLong(context, "PopModuleManager", "nextping", 0) > 0;
            }
        });
        // Shown message ids are kept in a list, so m1 is not shown again.
        assertEquals("[m1]", PreferenceStore.readList(context, "PopModuleManager", "showeddialog").toString());
        ModuleConfig config = PopModuleManager.getInstance().getModuleConfig();
        // getNextPing is in seconds: 86400 × 1000 plus the update time lands a day on, within 10
        // seconds.
        assertEquals(System.currentTimeMillis() + 86400000, config.getNextPing() * 1000 + config.getUpdateTime(), 10000);

        AppLauncher.callNative(-635, false);
        // Native -635 with false stores enabled = false, and the module then needs no check.
        assertFalse(context.getSharedPreferences("PopModuleManager", 0).getBoolean("enabled", true));
        assertFalse(PopModuleManager.getInstance().needsCheck());
    }

    @Test
    public void aMessageTheBusyScriptCannotTakeIsOfferedAgain() throws Exception {
        serve("/MessageBox/config.json", MESSAGE_BOX, 1000000000000L);
        launch();
        // Another call holds the script when the message falls due.
        Thread other = new Thread(Application.instance::beginCall);
        other.start();
        other.join();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return PreferenceStore.getLong(context, "PopModuleManager", "nextping", 0) > 0;
            }
        });
        // The busy script could not take the message, so it is not recorded as shown.
        assertEquals("[]", PreferenceStore.readList(context, "PopModuleManager", "showeddialog").toString());
        Application.instance.endCall();
        // Once the call has ended, onResult(false) offers the message again, and this time it is
        // shown and recorded.
        PopModuleManager.getInstance().onResult(false);
        assertEquals(1, count("event", 8));
        assertEquals("[m1]", PreferenceStore.readList(context, "PopModuleManager", "showeddialog").toString());
    }

    @Test
    public void aFloatBarMessageIsTypedAsOne() throws Exception {
        PopMessage message = new PopMessage();
        // The empty last argument is accepted, and parsing a floatBar item succeeds.
        assertTrue(message.parse(new ModuleConfig(context, "m", "http://cp.example/m"),
                new org.json.JSONObject("{\"id\":\"f1\",\"type\":\"floatBar\",\"text\":\"Bar\"}"), ""));
        assertEquals("floatBar", message.getType());
    }

    @Test
    public void storedSpeedDialsThatDoNotParseGiveWayToThePreinstalledOnes() throws Exception {
        File dir = new File(context.getFilesDir(), "oupeng/pushedcontent/Favorites");
        dir.mkdirs();
        // A truncated tag that cannot parse stands in the place of the stored config.
        FileUtils.writeString("<Favorites", new File(dir, "config.xml"), java.nio.charset.Charset.defaultCharset());
        launch();
        // The unparseable file is passed over, and the preinstalled favourites are pushed instead.
        assertEquals("10001 http://news.example/ News icon;10002 http://search.example/ Search icon;",
                speedDials(ShadowBreamVM.last("entry", 9).values.get(2), true));
        assertEquals("1", FileUtils.readString(new File(dir, "version"), java.nio.charset.Charset.defaultCharset()));
    }

    @Test
    public void clearingOneStoreKeepsTheOthers() throws Exception {
        File nav = new File(context.getFilesDir(), "oupeng/pushedcontent/LeftScreenNav/config.xml");
        File favorites = new File(context.getFilesDir(), "oupeng/pushedcontent/Favorites/config.xml");
        for (File file : new File[] {nav, favorites}) {
            file.getParentFile().mkdirs();
            FileUtils.writeString("<x/>", file, java.nio.charset.Charset.defaultCharset());
        }
        // A handler version of 0 clears the store as it registers.
        context.getSharedPreferences("oupeng_pushed_content", 0).edit().putInt("LeftScreenNavhandler_version", 0).commit();
        PushedContentManager.init();
        // Registering LEFT_SCREEN_NAV clears only its own directory; the Favorites config is left
        // in place.
        new ContentSource(ContentType.LEFT_SCREEN_NAV).register();
        assertFalse(nav.exists());
        assertTrue(favorites.exists());
    }
}
