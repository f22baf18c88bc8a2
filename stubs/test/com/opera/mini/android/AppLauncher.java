/*
 * Launches the app under Robolectric: resets the last run's application and script VM, sets up
 * Browser, then MainActivity with Browser's forwarded intent, and waits for the application to
 * turn active. callNative runs a native call on a looper-less thread while idling the main looper.
 */
package com.opera.mini.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.opera.mini.Application;

import standin.ShadowBreamVM;

/**
 * Part of the device stand-in, for the start command and the tests. Starts the program as Android
 * does, with the stand-ins: BrowserApp first (Robolectric creates
 * it), then the launcher activity Browser, which forwards its intent to MainActivity; returns once
 * the application thread has run onStart. The device's clock is set to the real time.
 */
public final class AppLauncher {
    private AppLauncher() {
    }

    public static ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
        // java.time reads the real clock; System.currentTimeMillis here would read the simulated one
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        // The process outlives one test: end the previous application and forget its activity.
        if (Application.instance != null) {
            Application.instance.onFinish();
            Application.instance = null;
        }
        MainActivity.instance = null;
        ShadowBreamVM.reset();
        Robolectric.buildActivity(Browser.class, intent).setup();
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, forwarded).setup();
        // 800 tries of 25 ms wait at most 20 s; the launch returns even if the application never
        // turns active.
        for (int i = 0; i < 800 && !(Application.instance != null && Application.instance.active); i++) {
            Thread.sleep(25);
        }
        return main;
    }

    public static ActivityController<MainActivity> launch() throws InterruptedException {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Plays the script calling native id with the given values pushed, on a thread without a
     * Looper as the application thread is; returns what it pushed back, or throws what it threw.
     */
    public static java.util.List<Object> callNative(final int id, final Object... args) {
        final Object[] outcome = new Object[1];
        Thread script = new Thread("script") {
            @Override
            public void run() {
                Application.instance.beginCall();
                try {
                    for (Object arg : args) {
                        ShadowBreamVM.push(arg);
                    }
                    Application.instance.handleNativeCall(id);
                    java.util.List<Object> results = ShadowBreamVM.stackValues();
                    while (!ShadowBreamVM.stackValues().isEmpty()) {
                        ShadowBreamVM.pop();
                    }
                    outcome[0] = results;
                } catch (RuntimeException | Error e) {
                    outcome[0] = e;
                } finally {
                    Application.instance.endCall();
                }
            }
        };
        script.start();
        try {
            // the UI thread goes on meanwhile, as on a device
            while (script.isAlive()) {
                ShadowLooper.idleMainLooper();
                script.join(10);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (outcome[0] instanceof RuntimeException) {
            throw (RuntimeException) outcome[0];
        } else if (outcome[0] instanceof Error) {
            throw (Error) outcome[0];
        }
        @SuppressWarnings("unchecked")
        java.util.List<Object> results = (java.util.List<Object>) outcome[0];
        return results;
    }
}
