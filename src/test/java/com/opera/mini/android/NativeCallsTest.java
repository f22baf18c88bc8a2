/*
 * Calls native ids on a launched app through AppLauncher.callNative, the path the script uses. It
 * checks the returned values and the effects on preferences, static flags, files, notifications
 * and the shared database. Each test starts from a fresh launch in launch(). The one helper
 * requires exactly one result, so an id that pushes nothing or several values fails there and not
 * in a later assertion.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.opera.mini.AppUtils;
import com.opera.mini.android.contentprovider.ContentStore;
import com.opera.mini.android.crashhandler.CrashExtrasProvider;

import standin.ShadowBreamVM;
import unnamed.PopModuleManager;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 4-10 from the native ids the script calls on the running application. */
@RunWith(RobolectricTestRunner.class)
public class NativeCallsTest {
    private Context context;

    @Before
    public void launch() throws Exception {
        AppLauncher.launch();
        context = RuntimeEnvironment.getApplication();
    }

    private static Object one(int id, Object... args) {
        List<Object> results = AppLauncher.callNative(id, args);
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void appDeviceAndNetworkFactsComeFromTheDevice() throws Exception {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        assertEquals("1", one(-615));
        assertEquals(context.getPackageName(), one(-616));
        assertEquals("NONE", one(-617));
        assertEquals("0", one(-618));
        assertEquals("examplebrand", one(-619));
        // The screen size is width and height joined by an asterisk.
        assertEquals(metrics.widthPixels + "*" + metrics.heightPixels, one(-620));
        assertEquals("1.0", one(-621));
        // The locale is compared after turning '-' into '_', so either separator passes.
        assertEquals(Locale.getDefault().toString(), one(-142).toString().replace('-', '_'));
        assertTrue(one(-143) instanceof Long);
        assertEquals(com.opera.mini.Application.platform.getDisplayWidth(), one(-140));
        assertEquals(com.opera.mini.Application.platform.getDisplayHeight(), one(-139));
        // With no crash log yet, -600 returns the empty string.
        assertEquals("", one(-600));
        // -601 takes up the crash catcher's report once; -600 then returns it
        File log = new File(context.getFilesDir(), CrashExtrasProvider.getCrashLogFileName());
        Files.write(log.toPath(), "boom".getBytes());
        // -601 returns nothing itself but takes in the log file; only after it does -600 return
        // the text, and the file is gone.
        assertEquals(Collections.emptyList(), AppLauncher.callNative(-601));
        assertEquals("boom", one(-600));
        assertTrue(!log.exists());
        assertEquals(0, one(-654));
        // An unknown key gives the four-letter string null, not a null reference.
        assertEquals("null", one(-138, "never.stored"));
        // statuses: -158 pops key, value, persist from the top
        AppLauncher.callNative(-158, 1, 42, 7);
        // The last argument is the top, so 7 is the key, 42 the value and 1 the persist flag;
        // reading key 7 gives 42.
        assertEquals(42, one(-159, 7));
        // -141 sets the flag -137 reports; only exactly 1 enables
        AppLauncher.callNative(-141, 1);
        assertEquals(1, one(-137));
        AppLauncher.callNative(-141, 2);
        assertEquals(0, one(-137));
    }

    @Test
    public void settingsComeFromTheShippedFileAndAMissingKeyIsNull() {
        assertEquals("NONE", one(-637, "Ping-CID"));
        // A missing key gives null from -637 but 0 from -636.
        assertEquals(null, one(-637, "no.such.key"));
        assertEquals(0, one(-636, "no.such.key"));
    }

    @Test
    public void cjkCheckCountsIdeographsAndFullWidthForms() {
        // A single ideograph or full-width letter is enough for 1, even among Latin letters.
        assertEquals(1, one(-145, "abc中文"));
        assertEquals(1, one(-145, "ＡＢ"));
        assertEquals(0, one(-145, "plain text"));
    }

    @Test
    public void flagsAndPreferencesAreStored() {
        AppLauncher.callNative(-134, 1);
        assertTrue(AppUtils.disableCache);
        AppLauncher.callNative(-625, 0);
        // Loading with a default of true proves that false was written.
        assertEquals(false, Preferences.loadBoolean(context, "systemNotificationEnabled", true));
        AppLauncher.callNative(-608);
        assertTrue(Preferences.loadBoolean(context, "hasValidUid", false));
        AppLauncher.callNative(-635, 1);
        // -635 sets the stored module flag both ways.
        assertTrue(PopModuleManager.loadEnabled());
        AppLauncher.callNative(-635, 0);
        assertEquals(false, PopModuleManager.loadEnabled());
        AppLauncher.callNative(-640, 0);
        assertEquals(false, AppUtils.keyboardMode);
    }

    @Test
    public void loadingDialogHandsTheDevicePayloadToTheNotifier() throws Exception {
        AppLauncher.callNative(-625, 1);
        // Notifications are switched on first; the dialog from -594 shows only after the main
        // looper runs.
        AppLauncher.callNative(-594);
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowDialog.getLatestDialog());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification arrives later, so the loop idles the looper and sleeps up to 100 times
        // 20 ms, about two seconds, before giving up.
        for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Once the notification is posted the loading dialog is closed, and its text carries the
        // device payload.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("device="));
    }

    @Test
    public void imagesAreWrittenAndARegionLoadedBack() {
        String path = new File(context.getCacheDir(), "img/a.png").getPath();
        // A 2x2 image at 4 bytes per pixel; pixel (1,1) starts at (1*2+1)*4 = 12, so byte 13 is
        // its second byte.
        byte[] pixels = new byte[2 * 2 * 4];
        Arrays.fill(pixels, (byte) 0xff);
        pixels[13] = 0x10; // pixel (1,1) red channel
        AppLauncher.callNative(-634, pixels, 2, 2, path);
        assertTrue(new File(path).isFile());
        byte[] region = (byte[]) one(-633, ShadowBreamVM.ref(path), 1, 1, 1, 1);
        // The region keeps the byte order, so 0x10 comes back as the second of the four bytes.
        assertArrayEquals(new byte[] {(byte) 0xff, 0x10, (byte) 0xff, (byte) 0xff}, region);
        // Asking for 1,1,2,2 on a 2x2 image gives null instead of a partial region.
        assertEquals(null, one(-633, ShadowBreamVM.ref(path), 1, 1, 2, 2));
        // the renderer is the stand-in: the viewport flag still reaches it without error
        assertEquals(Collections.emptyList(), AppLauncher.callNative(-544, 1));
    }

    @Test
    public void syncIsStartedOnceByOnInit() {
        // Launch has already run onInit when -627 reports 0.
        assertEquals(0, one(-627));
    }

    @Test
    public void bookmarksAndSpeedDialsAreExportedToTheSharedDatabase() throws Exception {
        // a fresh process: the store opens its database in this test's data folder
        Field store = ContentStore.class.getDeclaredField("instance");
        // Clearing the static singleton makes the next call build a new ContentStore.
        store.setAccessible(true);
        store.set(null, null);
        AppLauncher.callNative(-148, "{\"add\":{\"http://a.example/\":\"A\",\"http://b.example/\":\"B\"},\"del\":[]}");
        // The delete runs after the add, so only the first bookmark remains; -147 then adds one
        // speed dial.
        AppLauncher.callNative(-148, "{\"add\":{},\"del\":[\"http://b.example/\"]}");
        AppLauncher.callNative(-147, "{\"add\":{\"http://s.example/\":\"S\"}}");
        assertEquals(1, one(-146));
        // Reads the database file directly and read-only, to check what the store wrote rather
        // than what it reports.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                context.getDatabasePath("contentprovider.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT url FROM bks", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("http://a.example/", c.getString(0));
        }
        try (Cursor c = db.rawQuery("SELECT title FROM spds", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("S", c.getString(0));
        }
    }
}
