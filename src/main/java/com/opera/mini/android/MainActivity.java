/*
 * Hosts the browser's one screen and passes Android lifecycle, focus, configuration and intent
 * events to the script engine as numbered commands. onCreate keeps a single live activity in a
 * static field, loads the native library once per process, builds the AndroidApplication and its
 * platform, sets tablet and touch flags, and starts the application on a background thread. Most
 * callbacks then send a command through Application.instance after beginCall, guarded by
 * initialization and exit checks, and swallow runtime failures. Intents are held in pendingIntent
 * until onResume, where URL openings wait on polling threads for readiness, and onDestroy tears
 * shared state down and ends the process.
 */
package com.opera.mini.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.Application;
import com.opera.mini.AppUtils;
import com.opera.mini.BrowserApi;
import com.opera.mini.ConnectivityTracker;
import com.opera.mini.StorageWriter;
import com.opera.mini.android.crashhandler.CrashExtrasProvider;
import com.opera.mini.android.pushednotification.DisplayNotificationService;
import com.opera.mini.android.pushednotification.Notifier;
import com.oupeng.mini.classic.R;

import java.util.HashSet;

import unnamed.DialogListener;
import unnamed.DownloadManager2;
import unnamed.LoadingDialog;
import unnamed.ScreenBrightnessController;

public class MainActivity extends Activity {

    /**
     * Set by the first onCreate and never cleared, so while it is non-null any later activity
     * finishes at once; onDestroy does cleanup only when this field points at itself.
     */
    static MainActivity instance;

    /**
     * Set to true in onDestroy after super.onDestroy, and read by hasBeenDestroyed and isBusy.
     */
    private boolean destroyed;

    /**
     * Intent still to be acted on; set in onCreate and onNewIntent, consumed and cleared in
     * onResume.
     */
    private Intent pendingIntent;

    /**
     * Orientation last recorded by updateOrientation; onCreate resets it to false afterwards, so a
     * later switch to landscape is always reported as a change.
     */
    private boolean landscape;

    /**
     * Hard keyboard state last recorded by updateKeyboard; an undefined keyboard state leaves it
     * untouched.
     */
    private boolean keyboardExposed;

    /**
     * True between onStart and onStop; the URL and downloads polling threads wait for it.
     */
    protected boolean started = false;
    /**
     * Created in onCreate; its initialized flag gates the commands sent from lifecycle callbacks.
     */
    static AndroidApplication androidApplication;

    /**
     * Copy of the last configuration seen, used as the baseline for detecting an orientation
     * change in onConfigurationChanged.
     */
    private Configuration configuration;

    /**
     * Static so the library is loaded at most once per process, even if the activity is created
     * again.
     */
    private static boolean nativeLoaded = false;

    /**
     * Created lazily by showLoadingDialog and dropped in onStop.
     */
    private LoadingDialog dialog;

    /**
     * Null when the preference was never written.
     */
    static String getFirstRunTime() {
        return AppInfoProvider.getPreferences().getString("firstRunTime", null);
    }

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marked started before start is called; the app-init thread also calls start.
        started = true;
        androidApplication.start();
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        // Each recordUrl call stores a lifecycle stage label, so a crash report shows the last
        // stage reached.
        CrashExtrasProvider.recordUrl("Creating");
        // Turns off HTTP connection reuse in the Java networking stack for the whole process.
        System.setProperty("http.keepAlive", "false");
        // A second activity finishes without touching shared state; its onDestroy takes the early
        // return.
        if (instance != null) {
            finish();
            return;
        }
        instance = this;
        AppInfoProvider.setup(this);
        setContentView(R.layout.main);
        updateFullScreen(true);
        BreamVM.init();
        if (!nativeLoaded && instance != null) {
            // Prefer the library in the app's own lib directory, fall back to the system search path
            final String libraryPath = "/data/data/"
                + instance.getComponentName().getPackageName()
                + "/lib/" + System.mapLibraryName("om");
            try {
                System.load(libraryPath);
            } catch (final Throwable e) {
                System.loadLibrary("om");
            }
            // Reached only if one of the loads succeeded; a failing loadLibrary throws before the
            // flag is set.
            nativeLoaded = true;
        }
        // Native method, so it must come after the library has been loaded.
        nativeOnCreate();
        ActivityResultHelper.register(this);
        configuration = new Configuration(getResources().getConfiguration());
        // Both calls here only seed the fields from the starting configuration; their change
        // results are ignored.
        updateOrientation(configuration);
        updateKeyboard(configuration);
        androidApplication = new AndroidApplication(new AndroidPlatform(this, getAssets()));
        StartupHooks.getInstance().init();
        Application.platform.init();
        landscape = false;
        Application.platform.setRunning(true);
        // Set holding a single model name, checked against the device model.
        final boolean isPrecedingTablet = new HashSet<String>() {{
                add("LogicPD Zoom2");
            }}.contains(Build.MODEL);
        // True when the model is listed above, or from Honeycomb (11) on when the screen is
        // large.
        AppUtils.isTablet = isPrecedingTablet
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && androidApplication.isLargeScreen());
        // Touch mode is on for large screens or any device reporting a touchscreen; for example a
        // small screen with TOUCHSCREEN_NOTOUCH gives false. Keyboard mode starts equal to it and
        // the script can change it later through setKeyboardMode.
        boolean touchMode = androidApplication.isLargeScreen()
            || getResources().getConfiguration().touchscreen 
            != Configuration.TOUCHSCREEN_NOTOUCH;
        AppUtils.touchMode = touchMode;
        AppUtils.keyboardMode = touchMode;
        // The platform cache is cleared only on API level 14 or higher.
        if (OupengUtils.getSdkVersion() >= 14 && instance != null) {
            ((AndroidPlatform) AndroidApplication.platform).clearCache();
        }
        pendingIntent = getIntent();
        // An intent without an action yields null here, which is not ACTION_MAIN.
        final String action = pendingIntent == null ? "" : pendingIntent.getAction();
        final boolean fromNotification = pendingIntent.getBooleanExtra("fromOperaNotification", false);
        // True for a launcher MAIN intent or one whose notification extra is true.
        AppUtils.isMainLaunch = Intent.ACTION_MAIN.equals(action) || fromNotification;
        ((AndroidPlatform) AndroidApplication.platform).prepareInviteImage();
        CrashExtrasProvider.recordUrl("Created");
        StartupHooks.getInstance().init();

        ScreenBrightnessController.getInstance().attach(this);

        (new Thread("app-init") {
            @Override
            public final void run() {
                // Runs on its own thread, so onCreate returns without waiting for the application
                // to get ready.
                androidApplication.isReady();
                androidApplication.start();
            }
        }).start();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // While the platform is exiting, a new intent ends the process at once; otherwise it waits
        // for the onResume that Android calls next.
        if (Application.platform.isExiting()) {
            System.exit(0);
        } else {
            pendingIntent = intent;
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // Focus gain and loss send two distinct commands, only after initialization; any Throwable
        // is swallowed.
        if (androidApplication.initialized && !Application.platform.isExiting()) {
            try {
                Application.instance.beginCall();
                if (hasFocus) {
                    Application.instance.sendCommand(67);
                } else {
                    Application.instance.sendCommand(68);
                }
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the system search UI from opening.
        return false;
    }

    protected final void updateFullScreen(final boolean applyStyles) {
        final Window window = getWindow();
        final WindowManager.LayoutParams attributes = window.getAttributes();
        final int initialFlags = attributes.flags;
        // The non-short-circuit & evaluates both sides; full screen is set only when the platform
        // preference and applyStyles are both true, otherwise cleared.
        if (AndroidPlatform.isFullScreen() & applyStyles) {
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        // Attributes are written back only when the flag really changed.
        if (initialFlags != attributes.flags) {
            window.setAttributes(attributes);
        }
    }

    final public void forceFinish() {
        (new Handler(getMainLooper())).post(new Runnable() {
            @Override
            public final void run() {
                finish();
                onPause();
                onStop();
                onDestroy();
            }
        });
    }

    @Override
    protected void onPause() {
        CrashExtrasProvider.recordUrl("Pausing");
        // StartupHooks is stopped before super.onPause and released at the end of the pause.
        StartupHooks.getInstance().stop();
        super.onPause();
        MiniView.instance.pause();
        // The pause command is sent after the view has been paused.
        if (androidApplication.initialized && Application.instance != null &&
            !Application.platform.isExiting()) {
            try {
                Application.instance.beginCall();
                Application.instance.sendCommand(90);
            } catch (final RuntimeException e) {
            }
        }
        CrashExtrasProvider.recordUrl("Paused");
        StartupHooks.getInstance().release();
        ScreenBrightnessController.getInstance().lock();
    }

    public static boolean isAvailable() {
        // Always reports availability.
        return true;
    }

    public final boolean isEnabled() {
        // Availability here means the device has network connectivity.
        return AppInfoProvider.isNetworkConnected(this);
    }

    @Override
    protected void onResume() {
        CrashExtrasProvider.recordUrl("Resuming");
        StartupHooks.getInstance().start();
        super.onResume();
        MiniView.instance.resume();
        // Connectivity is tracked only while connected.
        if (isEnabled()) {
            ConnectivityTracker.track();
        }
        // Any shown pushed notification is cancelled, and the display service is told to clear its
        // state through an extra flag.
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Notifier.NOTIFICATION_ID);
        Intent clearIntent = new Intent(this, DisplayNotificationService.class);
        clearIntent.putExtra("CNM.EXTRA_CLEAR_FLAG", true);
        OupengUtils.startService(this, clearIntent);
            
        ((AndroidPlatform) AndroidApplication.platform).showDefaultBrowserPrompt();

        if (pendingIntent != null) {
            final Intent intent = pendingIntent;
            final String action = intent.getAction();
            // The downloads action starts a thread that polls every 200 ms until the application
            // is initialized, the activity started and the view ready, then sends the downloads
            // command if the application is not busy.
            if (!TextUtils.isEmpty(action) &&
                action.equals("#opera_mini_package#.VIEW_DOWNLOADS")) {
                new Thread() {
                    @Override
                    public final void run() {
                        while (true) {
                            if (androidApplication.initialized
                                && MainActivity.this.started
                                && MiniView.instance.isReady()) {
                                break;
                            }
                            AppUtils.sleep(200L);
                        }
                        if (Application.instance != null && !Application.instance.isBusy()) {
                            try {
                                Application.instance.beginCall();
                                Application.instance.sendCommand(98);
                            } catch (final RuntimeException e) {
                            }
                        }
                    }
                }.start();
            } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0){
                final String intentAction = intent.getAction();
                // The view-action path is taken only on API level 9 or higher, and the URL comes
                // from IntentUtils.
                final boolean isIntentActionView = OupengUtils.getSdkVersion() >= 9 &&
                    IntentUtils.isViewAction(intentAction);
                if (isIntentActionView) {
                    if (OupengUtils.getSdkVersion() >= 9 && instance != null) {
                        final String url = IntentUtils.getUrl(intent);
                        if (url != null) {
                            instance.openInitialUrl(url);
                        }
                    }
                } else {
                    String data = intent.getDataString();
                    if (data != null) {
                        // Strips the 10-character custom scheme prefix: that prefix followed by
                        // example.com gives example.com, and the prefix alone gives an empty
                        // string, so nothing opens.
                        if (data.startsWith("operamini:")) {
                            data = data.substring(10);
                        }
                        if (data.length() > 0) {
                            openInitialUrl(data);
                        }
                    }
                }
            }
            // Cleared so the same intent is not handled again on the next resume.
            pendingIntent = null;
        }
        CrashExtrasProvider.recordUrl("Running");
        // The resume command is sent after the intent has been handled.
        if (androidApplication.initialized && Application.instance != null &&
            !Application.platform.isExiting()) {
            try {
                Application.instance.beginCall();
                Application.instance.sendCommand(89);
            } catch (final RuntimeException e) {
            }
        }
        StartupHooks.getInstance().stop();
        ScreenBrightnessController.getInstance().unlock();
    }

    final boolean hasBeenDestroyed() {
        return destroyed;
    }

    // finishing or already gone: nothing more to finish
    final boolean isBusy() {
        return isFinishing() || destroyed;
    }

    @Override
    protected void onDestroy() {
        // A second instance that finished in onCreate leaves the first one's state alone.
        if (instance != this) {
            super.onDestroy();
            return;
        }
        CrashExtrasProvider.recordUrl("Destroying");

        ScreenBrightnessController.getInstance().detach();

        StartupHooks.getInstance().release();
        super.onDestroy();
        // Set after super.onDestroy and before the shutdown command is sent.
        destroyed = true;
        if (Application.instance != null && !Application.platform.isExiting()) {
            try {
                Application.instance.beginCall();
                Application.instance.sendCommand(62);
            } catch (final RuntimeException e) {
            }
        }
        // Teardown order: view destroyed, storage flushed, platform released, downloads shut down.
        MiniView.instance.destroy();
        ((StorageFlusher) StorageWriter.instance).flush();
        Application.platform.release();
        DownloadManager2.getInstance().shutdown();
        StartupHooks.getInstance().start();
        CrashExtrasProvider.recordUrl("Destroyed");
        // Ending the process is what lets a later launch start fresh, because instance is never
        // cleared and a new onCreate would otherwise finish at once.
        System.exit(0);
    }

    @Override
    protected void onStop() {
        // Dropping the dialog means the next showLoadingDialog builds a new one.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onStop();
        try {
            if (androidApplication.initialized) {
                // The stop command is sent only while a session is active and the platform is not
                // exiting.
                if (AppUtils.sessionActive && !Application.platform.isExiting()) {
                    Application.instance.beginCall();
                    Application.instance.sendCommand(91);
                }
            }
        } catch (final Throwable e) {
        }
        ActivityResultHelper.unregister();
        MiniView.instance.stop();
        // Clearing this holds the polling threads in their wait loops until the next onStart.
        started = false;
        CrashExtrasProvider.recordUrl("Stopped");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The restart command is skipped while the application is busy.
        if (androidApplication.initialized) {
            if (Application.instance != null && !Application.instance.isBusy()) {
                try {
                    Application.instance.beginCall();
                    Application.instance.sendCommand(92);
                } catch (final RuntimeException e) {
                }
            }
        }
        CrashExtrasProvider.recordUrl("Restarted");
    }

    @Override
    public void onConfigurationChanged(final Configuration cfg) {
        super.onConfigurationChanged(cfg);
        // Compared against the previous configuration before it is replaced, so the current popup
        // tip is refreshed only on a real rotation.
        if (configuration.orientation != cfg.orientation) {
            final PopupTip popupTip = PopupTip.getCurrent();
            if (popupTip != null) {
                popupTip.refresh();
            }
        }
        configuration = new Configuration(cfg);
        // On a keyboard change, 1 or 0 is pushed onto the VM stack as the argument before the
        // command is sent.
        boolean changed = updateKeyboard(configuration);
        if (changed && androidApplication.initialized && Application.instance != null &&
            !Application.instance.isBusy()) {
            try {
                Application.instance.beginCall();
                Application.breamVm.ipush(keyboardExposed ? 1 : 0);
                Application.instance.sendCommand(50);
            } catch (final RuntimeException e) {
            }
        }
        // For a switch from portrait to landscape, updateOrientation returns true and sets
        // landscape, so 1 is pushed before the orientation command.
        changed = updateOrientation(configuration);
        if (changed && androidApplication.initialized && Application.instance != null &&
            !Application.instance.isBusy()) {
            try {
                Application.instance.beginCall();
                Application.breamVm.ipush(landscape ? 1 : 0);
                Application.instance.sendCommand(70);
            } catch (final RuntimeException e) {
            }
        }
        // After any configuration change, a visible view with an active edit field gets focus back
        // and the soft keyboard is shown again.
        if (MiniView.instance.isVisible() && AndroidPlatform.currentEditView != null) {
            AndroidPlatform.currentEditView.requestFocus();
            AndroidPlatform.setSoftInputVisible(true);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only results for the helper's request code with RESULT_OK reach the helper; every result
        // still goes to super.
        if (requestCode == ActivityResultHelper.getRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                ActivityResultHelper.handleResult(data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private native void nativeOnCreate();

    public final boolean isLandscape() {
        return landscape;
    }

    /**
     * Returns whether the landscape flag flipped: with landscape false, PORTRAIT gives false and
     * LANDSCAPE gives true; other orientations leave the flag and return false.
     */
    private boolean updateOrientation(final Configuration cfg) {
        boolean changed = false;
        switch (cfg.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                changed = landscape;
                landscape = false;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                changed = !landscape;
                landscape = true;
                break;
            default:
        }
        return changed;
    }

    /**
     * Returns whether the exposed flag flipped, like updateOrientation; an undefined hidden state
     * changes nothing and returns false.
     */
    private boolean updateKeyboard(final Configuration cfg) {
        boolean changed = false;
        switch (cfg.hardKeyboardHidden) {
            case Configuration.HARDKEYBOARDHIDDEN_NO:
                changed = !keyboardExposed;
                keyboardExposed = true;
                break;
            case Configuration.HARDKEYBOARDHIDDEN_YES:
                changed = keyboardExposed;
                keyboardExposed = false;
                break;
            default:
        }
        return changed;
    }

    public final boolean hasHardKeyboard() {
        // False until onCreate has stored a configuration; true only for QWERTY or 12-key
        // hardware.
        if (configuration != null) {
            return configuration.keyboard == Configuration.KEYBOARD_QWERTY ||
            configuration.keyboard == Configuration.KEYBOARD_12KEY;
        }
        return false;
    }

    /** The script's keyboard mode: any value but 0 turns keyboard navigation on. */
    final void setKeyboardMode(final int mode) {
        AppUtils.keyboardMode = mode != 0;
    }

    public final boolean isKeyboardExposed() {
        return keyboardExposed;
    }

    final boolean isKeyboardHidden() {
        return !keyboardExposed;
    }

    final boolean isLargeLayout() {
        // Masks the size bits from screenLayout; large and any greater size give true.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void openInitialUrl(final String url) {
        // A null URL is ignored; otherwise a thread polls every 200 ms for readiness, then pushes
        // the wrapped URL string and sends the open command unless the application is busy.
        if (url != null) {
            new Thread() {
                @Override
                public final void run() {
                    while (true) {
                        if (androidApplication.initialized
                            && MainActivity.this.started
                            && MiniView.instance.isReady()) {
                            break;
                        }
                        AppUtils.sleep(200L);
                    }
                    if (Application.instance != null && !Application.instance.isBusy()) {
                        try {
                            Application.instance.beginCall();
                            Application.breamVm.apush(Application.breamVm.wrapString(url));
                            Application.instance.sendCommand(3);
                        } catch (final RuntimeException e) {
                        }
                    }
                }
            }.start();
        }
    }

    final void setBrightness(final int level) {
        try {
            // The change is posted to the UI thread, and a failure while posting is swallowed.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScreenBrightnessController.getInstance().setBrightness(level);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    public native void destroyNative();

    public final void showLoadingDialog() {
        // At most one dialog exists at a time; its listener passes each result to Notifier.show
        // with this activity.
        if (dialog == null) {
            final BrowserApi browserApi = AndroidApplication.getBrowserApi();
            final DeviceInfoPayload payload = new DeviceInfoPayload(browserApi);
            dialog = new LoadingDialog(this, payload, new DialogListener() {
                @Override
                public void onDialogResult(String title, String text, String url) {
                    Notifier.show(MainActivity.this, title, text, url);
                }
            });
            dialog.show();
        }
    }

}
