/*
 * Launches MainActivity and waits until the application reports itself active. It then drives the
 * package and network receivers and the push handler directly, checking script calls through
 * ShadowBreamVM and service starts through Robolectric. The script's work completes off the test
 * thread, so results are polled for with short sleeps rather than read at once.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.opera.mini.Application;
import com.opera.mini.android.pushednotification.DisplayNotificationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ShadowBreamVM;
import unnamed.AppPushHandler;

/** Jobs 23, 24 and 26: package and network broadcasts, and a pushed message, on the running app. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Context context;

    @Before
    public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Application.instance.isReady());
        // Polls for at most 100 rounds of 50 ms, five seconds, before the assertion below fails.
        for (int i = 0; i < 100 && !Application.instance.active; i++) {
            Thread.sleep(50);
        }
        assertTrue(Application.instance.active);
    }

    @Test
    public void packageAddedAndRemovedReachCommand102() throws Exception {
        // The record the downloads keep for an apk they fetched (DownloadManager2.registerCompleted).
        context.getSharedPreferences("android_downloads_pref", Context.MODE_PRIVATE).edit()
                .putInt("android_downloads_pref_com.example.game", 1)
                .putString("android_downloads_pref_com.example.game_0", "http://dl.example/game.apk")
                .commit();

        // The record above keeps a count of 1 for the package and its one URL under the _0 key.
        // The added broadcast is expected to send command 102 with the package, 4 and that URL.
        receivePackage(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(Arrays.asList("com.example.game", 4, "http://dl.example/game.apk"), awaitCommand102(1));
        receivePackage(Intent.ACTION_PACKAGE_REMOVED);
        // On removal the command carries 5 and the text "null" in place of a URL; it is the second
        // command 102 recorded.
        assertEquals(Arrays.asList("com.example.game", 5, "null"), awaitCommand102(2));
    }

    @Test
    public void resumeAndNetworkChangePokeTheNotificationService() {
        // The launch in start already started the notification service with the clear flag. Taking
        // that start here leaves the network-change start as the next one.
        Intent resumed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(resumed.getBooleanExtra("CNM.EXTRA_CLEAR_FLAG", false));
        new NetworkChangedReceiver().onReceive(context,
                new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Intent poked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DisplayNotificationService.class.getName(), poked.getComponent().getClassName());
        assertTrue(poked.getBooleanExtra("CNM.EXTRA_NETWORK_CHANGED_RUN", false));

        // With system notifications turned off, the same broadcast starts no service.
        Preferences.saveBoolean(context, "systemNotificationEnabled", false);
        new NetworkChangedReceiver().onReceive(context,
                new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void pushedMessageIsHandedToTheScript() throws Exception {
        // handle returns false, yet the message must still reach the script as entry 100 within
        // five seconds.
        assertFalse(new AppPushHandler().handle("{\"msg\":\"hello\"}"));
        assertEquals(Arrays.asList("{\"msg\":\"hello\"}"),
                ShadowBreamVM.await("entry", 100, 5000).values);
    }

    private void receivePackage(String action) {
        new PackageManagerBroadcastReceiver().onReceive(context,
                new Intent(action, Uri.parse("package:com.example.game")));
    }

    /** The values of the nth command 102, once it has run and the application is free again. */
    private static List<Object> awaitCommand102(int n) throws Exception {
        // Each pass rescans the whole record, since it only grows. It returns only when the nth
        // command exists and the application is no longer busy, so that command's work has
        // finished.
        for (int i = 0; i < 100; i++) {
            List<ShadowBreamVM.Call> calls = new ArrayList<>();
            for (ShadowBreamVM.Call call : ShadowBreamVM.calls()) {
                if (call.kind.equals("command") && call.id == 102) {
                    calls.add(call);
                }
            }
            if (calls.size() >= n && !Application.instance.isBusy()) {
                return calls.get(n - 1).values;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("command 102 #" + n + " not run");
    }
}
