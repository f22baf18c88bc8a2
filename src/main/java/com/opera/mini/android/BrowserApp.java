/*
 * Sets up the application on launch: the crash handler and shared app context are set on the main
 * thread, then a background thread initializes helpers and the session store and, at minimum
 * priority, loads a native library to start a feedback process. Failures in crash handling, helper
 * setup and the feedback step are caught and ignored.
 */
package com.opera.mini.android;

import android.app.Application;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.opera.mini.android.crashhandler.CrashHandler;

import unnamed.AppContext;
import unnamed.SessionStore;

public class BrowserApp extends Application implements Runnable {

    /**
     * Static so it spans instances; set only after the native start returns, so a throw before
     * that leaves it false.
     */
    static boolean feedbackLibraryLoaded = false;

    @Override
	public void onCreate() {
		super.onCreate();
       try {
            CrashHandler.init(getApplicationContext());
        } catch (Throwable e) {
        }
		AppContext.set(getApplicationContext());
        // start background ops
        new Thread(this).start();
	}

    @Override
    public void run() {
        // background initialization for the app
        try {
        	OupengUtils.init(getApplicationContext());
        } catch (Exception e) {
        }
        SessionStore.init(getApplicationContext());
        // continue further execution with lowest thread priority as possible
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        startFeedbackProcess();
	}

    private void startFeedbackProcess() {
        try {
            if (!feedbackLibraryLoaded) {
                System.loadLibrary("fb");
                final String url = generateFeedbackURL();
                final String sid = SessionStore.getSessionId(this, url);
                nativeTryStartFeedbackProcess(getPackageName(), sid,
                        Build.VERSION.SDK_INT >= 17, url);
                feedbackLibraryLoaded = true;
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    private String generateFeedbackURL() {
        final Uri.Builder b = Uri.parse("http://uninstall.example/feed/browser7/").buildUpon();
        final String uid = Preferences.loadString(this, "uid", "NONE");
        // A missing uid falls back to NONE and is still appended; only a stored empty string omits
        // _u.
        if (!TextUtils.isEmpty(uid))
            b.appendQueryParameter("_u", uid);
        return b.build().toString();
    }

    public native void nativeTryStartFeedbackProcess(String pkgName, String sid,
                                                     boolean root, String fURL);
}
