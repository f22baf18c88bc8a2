/*
 * Launches MainActivity under Robolectric and checks what reaches the script through
 * ShadowBreamVM, which records the commands the app sends. One test checks the wiring right after
 * launch, and one checks that a second activity instance finishes itself. Another checks that each
 * lifecycle step and configuration change becomes a numbered command. The last checks that intents
 * with URLs, or the downloads action, become commands 3 and 98. Each command is waited for with
 * await and a timeout instead of being read at once.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.opera.mini.AppUtils;
import com.opera.mini.Application;
import com.opera.mini.android.crashhandler.CrashReportingExceptionHandler;
import com.oupeng.mini.classic.R;

import standin.ShadowBreamVM;
import support.ExitTrap;
import unnamed.SyncManager;

/** Jobs 1-3: launch, the lifecycle reaching the script, and what an intent hands in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchRunsTheScriptAndItsManagersBehindTheExpiryGate() throws Exception {
        MainActivity main = AppLauncher.launch().get();
        // Each of these views must exist by the time launch returns.
        for (int id : new int[] {R.id.miniview, R.id.editlayout, R.id.editview, R.id.urleditview, R.id.inputfloatbar}) {
            assertNotNull(main.findViewById(id));
        }
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportingExceptionHandler);
        assertTrue(Application.instance instanceof AndroidApplication);
        assertTrue(Application.platform instanceof AndroidPlatform);
        // The program the script VM loaded must be the full size of the asset v.
        assertEquals(RuntimeEnvironment.getApplication().getAssets().open("v").available(),
                ShadowBreamVM.programSize());
        // the device's clock is past the cutoff, so the script is told it has expired
        assertEquals(1, ShadowBreamVM.staticValue(44));
        // onInit started the sync: it does not start twice
        assertFalse(SyncManager.get().start());
        // a phone-sized screen is no tablet
        assertFalse(AppUtils.isTablet);
    }

    @Test
    public void aSecondInstanceFinishesAndLeavesTheFirstRunning() throws Exception {
        MainActivity first = AppLauncher.launch().get();
        // A second activity built while the first is running finishes during create.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(second.get().isFinishing());
        // Destroying it yields -1 from ExitTrap, where the only instance's destroy below yields 0,
        // and no command 62 is recorded.
        assertEquals(-1, ExitTrap.run(second::destroy));
        assertSame(first, MainActivity.getInstance());
        assertNull(ShadowBreamVM.last("command", 62));
    }

    @Test
    public void lifecycleReachesTheScriptAsCommands() throws Exception {
        ActivityController<MainActivity> main = AppLauncher.launch();
        // Each step is awaited before the next: losing and regaining focus give 68 and 67, then
        // pause, stop, restart and resume give 90, 91, 92 and 89.
        main.get().onWindowFocusChanged(false);
        assertNotNull(ShadowBreamVM.await("command", 68, 3000));
        main.get().onWindowFocusChanged(true);
        assertNotNull(ShadowBreamVM.await("command", 67, 3000));
        main.pause();
        assertNotNull(ShadowBreamVM.await("command", 90, 3000));
        main.stop();
        assertNotNull(ShadowBreamVM.await("command", 91, 3000));
        main.restart();
        assertNotNull(ShadowBreamVM.await("command", 92, 3000));
        main.resume();
        assertNotNull(ShadowBreamVM.await("command", 89, 3000));

        // Copying the current configuration means only the keyboard and orientation fields change,
        // and each change arrives as its own command carrying 1.
        Configuration cfg = new Configuration(main.get().getResources().getConfiguration());
        cfg.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        cfg.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.configurationChange(cfg);
        assertEquals(Arrays.asList(1), ShadowBreamVM.await("command", 50, 3000).values);
        assertEquals(Arrays.asList(1), ShadowBreamVM.await("command", 70, 3000).values);

        // Destroying the only instance gives 0 from ExitTrap and sends command 62.
        assertEquals(0, ExitTrap.run(main::destroy));
        assertNotNull(ShadowBreamVM.await("command", 62, 3000));
    }

    @Test
    public void aViewIntentOpensItsUrl() throws Exception {
        AppLauncher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/page")));
        assertEquals(Arrays.asList("http://example.com/page"), ShadowBreamVM.await("command", 3, 5000).values);

        // With the app's own scheme prefix, the URL after it is passed on whatever the action.
        AppLauncher.launch(new Intent("any", Uri.parse("operamini:http://example.org/")));
        assertEquals(Arrays.asList("http://example.org/"), ShadowBreamVM.await("command", 3, 5000).values);
        AppLauncher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("operamini:http://example.org/c")));
        assertEquals(Arrays.asList("http://example.org/c"), ShadowBreamVM.await("command", 3, 5000).values);

        // This action string is matched as written and carries no URL.
        AppLauncher.launch(new Intent("#opera_mini_package#.VIEW_DOWNLOADS"));
        assertNotNull(ShadowBreamVM.await("command", 98, 5000));
    }
}
