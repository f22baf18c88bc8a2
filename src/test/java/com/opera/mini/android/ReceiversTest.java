package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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
        for (int i = 0; i < 100 && !Application.instance.active; i++) {
            Thread.sleep(50);
        }
        assertTrue(Application.instance.active);
    }

    @Test
    public void packageAddedAndRemovedReachCommand102() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(context.getPackageManager()).installPackage(info);

        receivePackage(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(Arrays.asList("com.example.game", 4, "Game"), awaitCommand102(1));
        receivePackage(Intent.ACTION_PACKAGE_REMOVED);
        assertEquals(Arrays.asList("com.example.game", 5, "null"), awaitCommand102(2));
    }

    @Test
    public void networkChangePokesTheNotificationService() {
        new NetworkChangedReceiver().onReceive(context,
                new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Intent poked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DisplayNotificationService.class.getName(), poked.getComponent().getClassName());
        assertTrue(poked.getBooleanExtra("CNM.EXTRA_NETWORK_CHANGED_RUN", false));

        Preferences.saveBoolean(context, "systemNotificationEnabled", false);
        new NetworkChangedReceiver().onReceive(context,
                new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void pushedMessageIsHandedToTheScript() throws Exception {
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
