/*
 * Connects the browser core, through the BrowserApi interface, to one Android activity: screen
 * size and tablet checks, the inline text editors with their soft keyboard and float bar, HTTP and
 * socket connections with proxy selection and an APN check, and hand-offs by intent for links, SMS
 * and MMS, sharing, shortcuts and settings. Editor and keyboard work is posted to the edit
 * layout's message queue, so it runs later on the UI thread rather than in the caller. The static
 * fields currentEditView, inputFloatBar and fullScreenReceiver are shared between the instance
 * methods and the static setSoftInputVisible. The constructor needs the activity's layout to be
 * inflated already, and release must run when the activity goes away. The network type saved by
 * saveState is read back by restoreState in the same order.
 */
package com.opera.mini.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.opera.mini.Application;
import com.opera.mini.AppUtils;
import com.opera.mini.BrowserApi;
import com.opera.mini.ClipboardHelper;
import com.opera.mini.DataStore;
import com.opera.mini.Decoder;
import com.opera.mini.DeflateInputStream;
import com.opera.mini.FileSystem;
import com.opera.mini.Font;
import com.opera.mini.FontSource;
import com.opera.mini.PageConnection;
import com.opera.mini.ServerConfig;
import com.opera.mini.Tab;
import com.oupeng.mini.classic.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.DeviceInfo;
import unnamed.KeyboardListener;
import unnamed.PropertyReader;

public class AndroidPlatform implements BrowserApi {
    // WeChat application id
    private static final String APP_ID = "WECHAT_APP_ID";

    /**
     * One shared tab, returned both as the home page and as the current tab.
     */
    private static final DefaultTab defaultTab = new DefaultTab();
    private MiniView miniView;
    private View editLayout;
    /**
     * Created once and reused, so navigate replaces the text of the toast on screen instead of
     * stacking new toasts, and pause can cancel it.
     */
    final Toast toast;
    /**
     * Static, and looked up the first time a URL editor is shown; release sets it back to null.
     */
    static InputFloatBar inputFloatBar;
    MainActivity activity;
    private boolean initialized;
    private boolean running;
    private Dialog dialog;
    /**
     * The editor most recently handed out by createEditor; the static setSoftInputVisible reads it
     * to know which view gets focus and the keyboard.
     */
    protected static EditView currentEditView;
    /**
     * Counted up by showMenu and down by hideMenu; the native side is destroyed when the count
     * gets back to exactly zero.
     */
    private int nativeRefCount;
    /**
     * Created lazily on the MiniView handler, so input-method results are delivered on that
     * handler's thread.
     */
    private static ResultReceiver fullScreenReceiver;
    /**
     * A value of -1 means the SIM operator has not been read or could not be parsed; the next call
     * tries again.
     */
    private int simMccCache = -1;
    private int simMncCache = -1;
    /**
     * Opened by updateMenu, stepped through one row per isOnline call, and closed when exhausted,
     * when replaced or in release.
     */
    private Cursor bookmarkCursor = null;
    private AssetManager assets = null;
    /**
     * 0 means no default-browser action is pending, 1 means the system was asked to make this app
     * the default, and 2 means the help page was opened instead.
     */
    int defaultBrowserState = 0;
    /**
     * While true, the orientation stays pinned; orientationUnlocked keeps the last setScrollable
     * choice so it can be restored once the lock is lifted.
     */
    private boolean orientationLocked = false;
    private boolean orientationUnlocked = true;
    private static boolean fullScreen = false;
    /**
     * Persisted by saveState. The starting values -1 and "" make the first checkNetworkChange
     * count as a change unless restoreState has set them.
     */
    private static int lastNetworkType = -1;
    private static String lastExtraInfo = "";
    /**
     * Null until isLoading first works out the tablet answer; after that the value is cached for
     * the life of the process.
     */
    private static Boolean tabletCache;

    /**
     * Views are found by id, so the activity's content view must already be set; the keyboard
     * listener shows or hides the float bar as the keyboard comes and goes.
     */
    public AndroidPlatform(final MainActivity activity, AssetManager assets) {
        this.activity = activity;
        miniView = activity.findViewById(R.id.miniview);
        editLayout = activity.findViewById(R.id.editlayout);
        miniView.setKeyboardListener(new KeyboardListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean shown) {
                updateInputFloatBar(shown);
            }
        });
        ActivitySetup.init(activity);
        this.assets = assets;
        // The toast starts with empty text; navigate fills it in before each show.
        toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
    }

    // shows the float bar above a URL editor, hides it otherwise
    private void updateInputFloatBar(boolean show) {
        // Only a URL editor gets the float bar. The bar is found again and bound to the editor
        // every time it is shown, and faded in after any running animation is cleared.
        if (currentEditView instanceof URLEditView && show) {
            inputFloatBar = activity.findViewById(R.id.inputfloatbar);
            inputFloatBar.setUrlEdit((URLEditView) currentEditView);
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.input_float_bar_fade_in);
            inputFloatBar.clearAnimation();
            inputFloatBar.setVisibility(View.VISIBLE);
            inputFloatBar.startAnimation(animation);
        } else if (inputFloatBar != null) {
            inputFloatBar.clearAnimation();
            inputFloatBar.setVisibility(View.GONE);
            inputFloatBar.setUrlEdit(null);
        }
    }

    @Override
    public final void init() {
        PlatformUtils.init();
        // "md" is also the key that checkNetworkChange marks as changed when the active network
        // differs from the saved one.
        AppUtils.prepare("mc");
        AppUtils.prepare("md");
        AppUtils.initialize();
        AndroidGuiResource.loadGuiResources(assets);
    }

    @Override
    public final void setRunning(boolean running) {
        this.running = running;
    }

    // exiting once released, or once the application has finished
    @Override
    public final boolean isExiting() {
        // Exiting is true once setRunning(false) or release has run, or when the application
        // instance reports that it is exiting; a null application instance counts as not exiting.
        return !running || (Application.instance != null && Application.instance.isExiting());
    }

    // drops what the platform holds of the activity when it is destroyed
    @Override
    public final void release() {
        // Static fields outlive the activity, so they are cleared here to keep them from holding
        // views of a destroyed activity; the bookmark cursor is closed so the query is not left
        // open.
        running = false;
        if (bookmarkCursor != null) {
            bookmarkCursor.close();
            bookmarkCursor = null;
        }
        currentEditView = null;
        inputFloatBar = null;
        fullScreenReceiver = null;
    }

    // the input panel: soft keyboard and float bar of the current editor
    @Override
    public final void showPanel() {
        // Posted so that the keyboard and the float bar change on the UI thread, after any editor
        // setup that createEditor has already queued.
        editLayout.post(new Runnable() {
            @Override
            public void run() {
                setSoftInputVisible(true);
                updateInputFloatBar(true);
            }
        });
    }

    @Override
    public final void hidePanel() {
        close();
    }

    @Override
    public final boolean isTelevision() {
        // Compares only the UI-mode type bits of the configuration with the television type.
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    final boolean hasDialog() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public final void stop() {
        miniView.reset();
    }

    @Override
    public final int getDisplayWidth() {
        return miniView.getViewWidth();
    }

    @Override
    public final int getDisplayHeight() {
        return miniView.getViewHeight();
    }

    @Override
    public final int getScreenWidth() {
        return PlatformUtils.displayMetrics.widthPixels;
    }

    @Override
    public final int getScreenHeight() {
        return PlatformUtils.displayMetrics.heightPixels;
    }

    // tablet pc/mobile
    @Override
    public final boolean isLoading() {
        // Returns the tablet check. Pixels divided by dpi give inches; for example 1280x800 at 160
        // dpi on both axes is 8 by 5 inches, a diagonal of about 9.43. An hd screen is one of at
        // least extra-high density (320 dpi).
        if (tabletCache != null) {
            return tabletCache;
        }
        float width = PlatformUtils.displayMetrics.widthPixels / PlatformUtils.getXDpi();
        float height = PlatformUtils.displayMetrics.heightPixels / PlatformUtils.getYDpi();
        double diagonal = Math.sqrt(width * width + height * height);
        boolean hd = AppUtils.densityDpi >= DisplayMetrics.DENSITY_XHIGH;
        if (PlatformUtils.sdkInt >= 4) {

            // Small screens are never tablets; normal and large screens need a diagonal of at
            // least 5.7 inches and no hd density; xlarge only needs no hd density. An unknown
            // screen class leaves the cache null for the fallback below.
            switch (Api4Utils.getScreenClass()) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    tabletCache = false;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    tabletCache = diagonal >= 5.7 && !hd;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    tabletCache = !hd;
                    break;
            }
        }
        if (tabletCache == null) {
            // Fallback when no screen class decided the answer: a 480x854 screen at 240 dpi is 2
            // by about 3.56 inches, a diagonal near 4.08, so it is not a tablet even though its
            // shorter side reaches 480.
            tabletCache = diagonal >= 5.7
                    && Math.min(PlatformUtils.displayMetrics.heightPixels,
                            PlatformUtils.displayMetrics.widthPixels) >= 480;
        }
        return tabletCache;
    }

    @Override
    public final void clearHistory() {
        miniView.clear();
    }

    @Override
    public final void setBounds(int x, int y, int width, int height) {
        // Clamps the rectangle to the view. Java evaluates the left operand first, so min uses the
        // original x before x is clamped: with x=-10, width=100 and a view 80 wide, min(90,80)=80,
        // x becomes 0 and width 80; with x=20 the width is 60. A rectangle starting past the view
        // edge gives a width of zero or less.
        width = Math.min(width + x, miniView.getViewWidth()) - (x = Math.max(x, 0));
        height = Math.min(height + y, miniView.getViewHeight())
                - (y = Math.max(y, 0));
        miniView.setBounds(x, y, width, height);
    }

    @Override
    public final Object createEditor(final int inputType, final String text,
            final int left, final int top, final int right, final int bottom, final int minW,
            final int minH, final int start, final int length, final Font element,
            final int mode, final int action) {
        // input type 6 is edited in the URL editor
        int id = (inputType & 0xfff) == 6
                ? R.id.urleditview
                : R.id.editview;
        // Only the low 12 bits of inputType choose the view, so 0x1006 also opens the URL editor;
        // the full value goes to applyInputType. Both views are reused, never created here.
        final EditView view = activity.findViewById(id);
        // Set at once, before the posted setup runs, so setSoftInputVisible and the float bar
        // already see the new editor.
        currentEditView = view;
        editLayout.post(new Runnable() {
            @Override
            public void run() {
                // The font passed in must be a TextMetrics; any other Font fails with a
                // ClassCastException inside the posted task.
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextMetrics) element).getTextSize());
                view.applyInputType(inputType);
                // The left and top edges move in by minW and minH, and the right and bottom values
                // shrink by the same amounts.
                view.applyLayout(left + minW, top + minH, right - minW, bottom - minH);
                // Change notifications stay off while the text is filled in, so the starting text
                // is not reported as an edit; they are turned back on below only when mode is 1.
                view.setNotifyChanges(false);
                // CRLF line breaks become single newlines before the text reaches the view.
                String checkedText = text.replace("\r\n", "\n");
                view.setText(checkedText);
                // A negative start puts the caret at the end of the text; otherwise the range from
                // start to start+length is selected.
                if (start < 0) {
                    view.setSelection(view.getText().length());
                } else {
                    view.setSelection(start, start + length);
                }

                view.setEditorAction(action);

                // Maps the action code to the keyboard's action key: 1 and 2 give Done, except
                // that 1 gives Go on one device model that is checked by name; 3 gives Go, 4
                // Search and 5 Next. Other codes leave whatever option the reused view already
                // had.
                switch (action) {
                    case 1:
                        if ("Kindle Fire".equals(Build.MODEL)) {
                            view.setImeOptions(EditorInfo.IME_ACTION_GO);
                            break;
                        }
                        // falls through
                    case 2:
                        view.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        break;
                    case 3:
                        view.setImeOptions(EditorInfo.IME_ACTION_GO);
                        break;
                    case 4:
                        view.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                        break;
                    case 5:
                        view.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                        break;
                }
                view.setNotifyChanges(mode == 1);
                view.setVisibility(View.VISIBLE);
                setSoftInputVisible(true);
                updateInputFloatBar(true);
            }
        });
        // Returned before the posted setup has run, so the caller gets a view that may not show
        // the new text yet.
        return view;
    }

    @Override
    public final int getBackCountOrNone() {
        // The longer device string is tested first, since it also contains the shorter one. Other
        // matching devices get -1 only when their display is at most 320x240 in either orientation
        // and the activity is not in its large layout; every other device gets 0.
        if (Build.DEVICE.indexOf("SonyEricssonU20i") >= 0) {
            return -1;
        } else if (Build.DEVICE.indexOf("SonyEricsson") >= 0) {
            DisplayMetrics metric = new DisplayMetrics();

            MainActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metric);
            if (((metric.heightPixels <= 320) && (metric.widthPixels <= 240))
                    || ((metric.widthPixels <= 320) && (metric.heightPixels <= 240))) {
                if (!MainActivity.instance.isLargeLayout()) {
                    return -1;
                }

            }
        }
        return 0;
    }

    @Override
    public final void hideEditor(final Object editor) {
        editLayout.post(new Runnable() {
            @Override
            public void run() {
                // Notifications are turned off before the text is cleared, so clearing is not
                // reported as a user edit.
                if (editor instanceof EditView) {
                    ((EditView) editor).setVisibility(View.GONE);
                    ((EditView) editor).setNotifyChanges(false);
                    ((EditView) editor).setText("");
                }
            }
        });
    }

    @Override
    public final void setEditorBounds(final Object editor, final int x,
            final int y, final int w, final int h, final int minW,
            final int minH) {
        // Bounds with a negative top are dropped, and the editor keeps its previous layout.
        if (y < 0) {
            return;
        }
        editLayout.post(new Runnable() {
            @Override
            public void run() {
                if (editor instanceof EditView) {
                    ((EditView) editor).applyLayout(x + minW, y + minH, w - minW, h - minH);
                }
            }
        });
    }

    @Override
    public final String getViewText(Object editor) {
        // Reads the text at once on the calling thread; null for anything that is not an EditText.
        return editor instanceof EditText
                ? ((EditText) editor).getText().toString()
                : null;
    }

    @Override
    public final void setEditorText(Object editor, String text) {
        // The text update runs on the editor's own message queue, after any setup still waiting
        // there.
        if (editor instanceof EditView)
            ((EditView) editor).post(new TextUpdater((EditView) editor, text));
    }

    @Override
    public final void setUrlText(Object editor, String text, boolean secure) {
        // Unlike setEditorText, this is applied at once on the calling thread, and only to the URL
        // editor.
        if (editor instanceof URLEditView)
            ((URLEditView) editor).setUrl(text, secure);
    }

    @Override
    public final void close() {
        // The float bar is hidden before the keyboard, both inside one posted task.
        editLayout.post(new Runnable() {
            @Override
            public void run() {
                updateInputFloatBar(false);
                setSoftInputVisible(false);
            }
        });
    }

    @Override
    public final int getLoadProgress() {
        return miniView.getProgress();
    }

    @Override
    public final boolean isSecure() {
        // Returns whether the activity reports its keyboard as hidden.
        return MainActivity.instance.isKeyboardHidden();
    }

    /**
     * Static, so other classes can call it; it relies on MainActivity.instance and
     * MiniView.instance already existing.
     */
    public static void setSoftInputVisible(boolean visible) {
        InputMethodManager imeManager = (InputMethodManager) MainActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (fullScreenReceiver == null) {
            fullScreenReceiver = new SetFullScreenReceiver(MiniView.instance.getHandler());
        }

        // Focus is requested first because the input method shows the keyboard for the focused
        // view. A visible request without an editor goes to the branch below and, with no editor,
        // does nothing.
        if (visible && currentEditView != null) {
            currentEditView.requestFocus();

            MiniView.instance.setInputActive(true);
            imeManager.showSoftInput(currentEditView, 0, fullScreenReceiver);
        } else {
            if (currentEditView != null) {
                MiniView.instance.setInputActive(false);
                MiniView.instance.setInputMode(0);
                MainActivity.instance.updateFullScreen(true);
                // Command 49 is sent only when the application exists and is not busy. A
                // RuntimeException from it is swallowed, so the keyboard is still hidden below.
                if (Application.instance != null
                        && !Application.instance.isBusy()) {
                    try {
                        Application.instance.beginCall();
                        Application.instance
                                .sendCommand(49);
                    } catch (RuntimeException e) {
                    }
                }
                imeManager.hideSoftInputFromWindow(currentEditView.getWindowToken(), 0);
            }
        }
    }

    @Override
    public final FileSystem getSettings() {
        // Each call builds a new FileSystem over a new AndroidFileStore.
        return new FileSystem(new AndroidFileStore());
    }

    @Override
    public final void recycle() {
        // The activity is finished only when MainActivity is not busy, but the GUI resources are
        // freed in either case.
        if (!MainActivity.instance.isBusy()) {
            activity.forceFinish();
        }
        AndroidGuiResource.free();
    }

    @Override
    public final boolean isBusy() {
        // Returns the flag that invalidate sets; no shown code sets it back to false.
        return initialized;
    }

    @Override
    public final void invalidate() {
        initialized = true;
    }

    @Override
    public final String getHeaderValue(String key) {
        // The install-referrer header is always null, the client-id header comes from
        // PlatformUtils, and every other key is looked up through PropertyReader.
        if ("OM-Install-Referrer".equals(key)) {
            return null;
        } else if ("OM-Oupeng-ID".equals(key)) {
            return PlatformUtils.getClientId();
        }
        return PropertyReader.get(key);
    }

    @Override
    public final Tab getHomePage() {
        return defaultTab;
    }

    @Override
    public final Tab getCurrentTab() {
        return defaultTab;
    }

    @Override
    public final FontSource getFontSource() {
        return FontCache.getInstance();
    }

    @Override
    public final int getMemoryUsage() {
        // 13 when a hardware keyboard is exposed, 12 otherwise.
        return (this.activity.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) ? 13
                : 12;
    }

    @Override
    public final PageConnection createPageConnection(int bufferSize, byte encoding, boolean secure) {
        return new PageConnection(bufferSize, encoding, secure);
    }

    /**
     * With no active network the method returns early and leaves the saved network state as it
     * was.
     */
    private void checkNetworkChange(String url) throws IOException {
        ConnectivityManager manager = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            return;
        }
        int curType = info.getType();
        String curExtra = info.getExtraInfo();
        // Trimmed and lower-cased with Locale.US, so the APN names below match whatever their case
        // and surrounding space.
        curExtra = curExtra == null ? "" : curExtra.trim().toLowerCase(Locale.US);

        try {
            // A URL containing this address needs a mobile network on one of the two named APNs;
            // any other URL must not use those APNs. Either mismatch is reported through
            // PageConnection.
            if (url.indexOf("10.0.0.172") >= 0) {
                if (curType != ConnectivityManager.TYPE_MOBILE
                        || !curExtra.equals("cmwap") && !curExtra.equals("uniwap")) {
                    PageConnection.reportApnMismatch();
                }
            } else {
                if (curType == ConnectivityManager.TYPE_MOBILE
                        && (curExtra.equals("cmwap") || curExtra.equals("uniwap"))) {
                    PageConnection.reportApnMismatch();
                }
            }
        } finally {
            // Done in finally, so the saved state is updated and "md" is marked as changed even if
            // reportApnMismatch throws. For example, a saved type of -1 against a current mobile
            // network counts as a change.
            boolean changed = lastNetworkType != curType
                    || !lastExtraInfo.equals(curExtra);
            lastNetworkType = curType;
            lastExtraInfo = curExtra;

            if (changed) {
                AppUtils.markChanged("md");
            }
        }

    }

    private static void prepareMainActivity() {
        // Called only for its effect; the result is ignored.
        MainActivity.isAvailable();
    }

    @Override
    public final DataStore openInBackground(String url, String mode) throws IOException {
        // The background variant skips the APN and network-change check; it also makes the proxy
        // choice below rely on a lastNetworkType that only the other paths refresh.
        return openConnection(url, mode, false);
    }

    @Override
    public final DataStore openConnection(String url, String mode) throws IOException {
        return openConnection(url, mode, true);
    }

    private DataStore openConnection(String url, String mode,
            boolean transparent) throws IOException {
        prepareMainActivity();
        if (transparent) {
            checkNetworkChange(url);
        }
        Proxy proxy = Proxy.NO_PROXY;
        // URLs that start with this address always connect directly, with no proxy lookup.
        boolean serverIp = url.startsWith("http://10.0.0.172");
        if (!serverIp) {

            String proxyAddr = null;

            int proxyPort = -1;

            // Below API 11 on a mobile network, the host and port come from the older
            // android.net.Proxy calls; otherwise the system ProxySelector is asked and only its
            // first answer is used.
            if (PlatformUtils.sdkInt < 11 && lastNetworkType == ConnectivityManager.TYPE_MOBILE) {
                // older platforms: read the APN proxy directly
                proxyAddr = android.net.Proxy.getHost(MainActivity.instance);
                proxyPort = android.net.Proxy.getPort(MainActivity.instance);
            } else {
                try {
                    URI u = new URI(url);
                    List<Proxy> l = ProxySelector.getDefault().select(u);
                    Proxy f = l.get(0);
                    if (f != null) {
                        SocketAddress addr = f.address();
                        // A direct entry has no address, so it leaves proxyAddr null and the
                        // connection goes without a proxy; a malformed URI does the same.
                        if (addr != null && addr instanceof InetSocketAddress) {
                            proxyAddr = ((InetSocketAddress) addr).getHostName();
                            proxyPort = ((InetSocketAddress) addr).getPort();
                        }
                    }
                } catch (URISyntaxException e) {
                }

            }

            if (proxyAddr != null) {
                // A missing port (-1) becomes 80. A dotted-quad literal is wrapped without a
                // lookup; a host name is resolved now by the InetSocketAddress constructor.
                InetSocketAddress addr = isIpAddress(proxyAddr) ? InetSocketAddress.createUnresolved(proxyAddr, (proxyPort == -1) ? 80 : proxyPort) : new InetSocketAddress(
                        proxyAddr, (proxyPort == -1) ? 80 : proxyPort);
                proxy = new Proxy(Proxy.Type.HTTP, addr);
            }
        }

        return new HttpConnection(url, mode, proxy);
    }

    private static boolean isIpAddress(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return false;
        }

        for (int i = 0; i < parts.length; ++i) {
            String part = parts[i];
            try {
                int value = Integer.parseInt(part);
                if (value < 0 || value > 255) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final DataStore fetchResource(String url) throws IOException {
        prepareMainActivity();
        checkNetworkChange(url);
        // Resource fetches always run the network check and use a SocketConnection, with no proxy
        // selection.
        return new SocketConnection(url);
    }

    @Override
    public final Decoder createDecoder() {
        return new DeflateInputStream();
    }

    /**
     * Only if this app is among the handlers for the link is the intent pointed at a stock browser
     * activity, so the link is not handed back to this app. A package other than the default name
     * that offers that activity is preferred, and the last such package found wins.
     */
    private void setBrowserClass(Intent intent) {
        List<ResolveInfo> list = this.activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String preferredDefault = "com.android.browser";
        boolean self = false;
        for (int i = 0; i < list.size(); ++i) {
            ResolveInfo info = list.get(i);
            if (!self && this.activity.getPackageName().equals(info.activityInfo.packageName)) {
                self = true;
            }
            if ("com.android.browser.BrowserActivity".equals(info.activityInfo.name)
                    && info.activityInfo.packageName != null
                    && !preferredDefault.equals(info.activityInfo.packageName)) {
                preferredDefault = info.activityInfo.packageName;
            }
        }

        if (self) {
            intent.setClassName(preferredDefault, "com.android.browser.BrowserActivity");
        }
    }

    private static String unwrapRedirectUrl(String url) {
        // Decodes once. If the result is an http URL with "?url=http" in it, the part after
        // "?url=" is taken and decoded a second time, so a link wrapped in a percent-encoded
        // redirect parameter comes out plain.
        String unwrapped = url;
        try {
            unwrapped = URLDecoder.decode(unwrapped, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            // should not happen (utf-8)
        }
        // if unparsable, use url as it is

        if (unwrapped != null
                && unwrapped.startsWith("http://")
                && unwrapped.indexOf("?url=http") >= 0) {
            // is redirect url; skip "?url="
            unwrapped = unwrapped.substring(unwrapped.indexOf("?url=http")
                    + 5);

            try {
                unwrapped = URLDecoder.decode(unwrapped, "utf-8");
            } catch (UnsupportedEncodingException e1) {
            }
        }
        return unwrapped;
    }

    private static Uri parseUriFixed(String url) {
        Uri uri = Uri.parse(url);

        if (!uri.isHierarchical()) {
            // for sms:12345567?xxx=xx

            String schemeSpecific =
                    uri.getScheme()
                            + "://" + url.substring(uri.getScheme().length() + 1);
            try {
                new URI(Uri.encode(schemeSpecific));
                uri = Uri.parse(schemeSpecific);
            } catch (URISyntaxException e) {
            }
        }
        return uri;
    }

    @Override
    public final boolean isLocked(String url) throws IOException {
        // resolve apk url
        if (PlatformUtils.sdkInt >= 9) {
            // only available for 2.3+

            String realUrl = unwrapRedirectUrl(url);

            // From API 9, a link whose real path ends in ".apk" is given to an installer created
            // by reflection, and its answer is returned; any failure falls through to normal
            // scheme handling.
            if (realUrl != null) {
                Uri uri = Uri.parse(realUrl);
                String path = uri.getPath();
                if (path != null && path.endsWith(".apk")) {
                    // is apk url
                    try {
                        Class clazz = Class.forName("aa");
                        ApkInstaller installer = (ApkInstaller) clazz.newInstance();
                        return installer.install(realUrl);
                    } catch (Exception e) {
                        // ignore unresolved apk url
                    }
                }
            }
        }

        // normal scheme url
        url = AppUtils.normalizeUrl(url);
        Uri uri = Uri.parse(url);
        // Never set to true, so every path below returns false or throws.
        boolean result = false;
        if (uri == null || uri.getScheme() == null) {
            return result;
        }

        String check = uri.getScheme().toLowerCase();
        if ("sms".equals(check) || "smsto".equals(check) || "mms".equals(check) || "mmsto".equals(check)) {
            uri = parseUriFixed(url);
            String s = uri.getAuthority();
            // Recipients come from the authority with commas turned into semicolons. For MMS, the
            // "to" and "cc" parameters are added after commas. For example "smsto:111,222?body=hi"
            // becomes data "smsto:111;222" with sms_body "hi".
            String to = s != null ? s.replace(',', ';') : "";
            if (check.startsWith("mms")) {
                s = uri.getQueryParameter("to");
                if (s != null) {
                    to = to + "," + s;
                }
                s = uri.getQueryParameter("cc");
                if (s != null) {
                    to = to + "," + s;
                }
            }
            Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse(check + ":" + to));
            // The "body" parameter wins over "sms_body"; the subject is copied only for the MMS
            // schemes.
            s = uri.getQueryParameter("body");
            if (s == null) {
                s = uri.getQueryParameter("sms_body");
            }
            if (s != null) {
                intent.putExtra("sms_body", s);
            }
            if (check.startsWith("mms")) {
                s = uri.getQueryParameter("subject");
                if (s != null) {
                    intent.putExtra("subject", s);
                }
            }
            try {
                MainActivity.instance.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A missing handler activity is turned into an IOException so the caller can
                // report an unsupported scheme.
                throw new IOException("Scheme is not supported: " + url);
            }
        } else {
            // Any other scheme opens as a browsable view intent; http and https links also go
            // through setBrowserClass first.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (url.startsWith("http:") || url.startsWith("https:")) {
                setBrowserClass(intent);
            }

            try {
                MainActivity.instance.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                throw new IOException("Scheme is not supported: " + url);
            }
        }
        return result;
    }

    @Override
    public final void saveFile(String to, String text) throws IOException {
        // Opens the SMS composer to "to" with text as the message body; a missing handler becomes
        // an IOException.
        Uri uri = Uri.parse("smsto:" + to);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", text);
        try {
            MainActivity.instance.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new IOException("Scheme is not supported: " + uri);
        }
    }

    @Override
    public final ClipboardHelper getClipboard() {
        // A new ClipboardHelper is made over the system clipboard service on each call.
        return new ClipboardHelper(activity.getSystemService(Context.CLIPBOARD_SERVICE));
    }

    @Override
    public final void startSession() {
        System.gc();
    }

    @Override
    public final InputStream openStream(String name) {
        if (name == null) {
            return null;
        }

        // A leading slash is stripped, but a name that is only "/" is kept as it is.
        if (name.length() > 1 && name.charAt(0) == '/') {
            name = name.substring(1);
        }

        InputStream in = null;
        // Only "v" and "resources" have variants. With a density name d and size name s, "-d-s" is
        // tried first, then "-d", and then the plain asset name.
        if (name.equals("v") || name.equals("resources")) {
            in = openResource(name, "-" + PlatformUtils.densityName + "-" + PlatformUtils.sizeName);
            if (in == null) {
                in = openResource(name, "-" + PlatformUtils.densityName);
            }
            if (in != null) {
                return in;
            }
        }
        return openResource(name, "");
    }

    private InputStream openResource(String name, String mark) {
        name = name + mark;
        // This one name is read from a fixed path on external storage. If that file is missing,
        // the stack trace is printed and the lookup goes on to the assets.
        if (name.equals("debuginfo")) {
            File debug = new File("/sdcard/debuginfo");
            try {
                return new FileInputStream(debug);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        InputStream in = null;
        // A missing asset gives null rather than an exception.
        try {
            in = this.activity.getResources().getAssets().open(name);
        } catch (IOException e) {
        }
        return in;
    }

    @Override
    public final void restoreState(DataInputStream in, int version) throws IOException {
        // Saves of version 4 or later hold the network type and extra info, read in the order
        // saveState writes them; older saves leave the current values in place.
        if (version >= 4) {
            lastNetworkType = in.readInt();
            lastExtraInfo = in.readUTF();
        }
    }

    @Override
    public final void saveState(DataOutputStream out) throws IOException {
        out.writeInt(lastNetworkType);
        // Null is written as "" because writeUTF cannot take null.
        out.writeUTF(lastExtraInfo == null ? "" : lastExtraInfo);
    }

    @Override
    public final void endSession() {
        // Moves the whole task to the back without finishing the activity.
        activity.moveTaskToBack(true);
    }

    public static boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    public final void setFullScreen(final boolean fullScreen) {
        // The static flag changes at once for isFullScreen, and the window change is posted to the
        // view's handler.
        AndroidPlatform.fullScreen = fullScreen;
        miniView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                MainActivity.instance.updateFullScreen(fullScreen);
            }
        });
    }

    static class SetFullScreenReceiver extends ResultReceiver {
        SetFullScreenReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A keyboard that is shown leaves full screen and a hidden one returns to it; other
            // result codes change nothing.
            switch (resultCode) {
                case InputMethodManager.RESULT_UNCHANGED_SHOWN:
                case InputMethodManager.RESULT_SHOWN:
                    MainActivity.instance.updateFullScreen(false);
                    break;
                case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
                case InputMethodManager.RESULT_HIDDEN:
                    MainActivity.instance.updateFullScreen(true);
                    break;
            }
        }
    }

    @Override
    public final boolean hasCookie(String type) {
        // Asks whether any activity can view the given MIME type; resolveActivity only matches the
        // intent, so the placeholder file need not exist.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File("/dummy_file.txt")), type.toLowerCase());
        return intent.resolveActivity(activity.getPackageManager()) != null;
    }

    @Override
    public final int compareText(String file, String mime) {
        // Returns 1 when no activity can open the file and 0 once one is started. The MIME type is
        // lower-cased; without one, the system has only the file URI to go on.
        try {
            file = AndroidFileStore.normalizePath(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File fd = new File(file);
            Uri uri = Uri.fromFile(fd);

            if (mime != null)
                intent.setDataAndType(uri, mime.toLowerCase());
            else
                intent.setData(uri);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    @Override
    public final void updateMenu() {

        // Projects title, URL and favicon from the browser bookmarks; "bookmark = 1" keeps out
        // history rows.
        Uri bookmarks = android.provider.Browser.BOOKMARKS_URI;
        String[] projection = new String[]{"title",
            "url",
            "favicon"};
        ContentResolver resolver = activity.getContentResolver();

        // Any earlier cursor is closed before being replaced, and the new one starts on its first
        // row.
        if (bookmarkCursor != null) {
            bookmarkCursor.close();
        }
        bookmarkCursor = resolver.query(bookmarks, projection,
                "bookmark = 1", null, null);

        if (bookmarkCursor != null) {
            bookmarkCursor.moveToFirst();
        }

    }

    @Override
    public final boolean isOnline() {
        // An exhausted cursor is closed and dropped, so this call and later ones return false
        // until updateMenu runs again.
        if (bookmarkCursor != null) {
            if (bookmarkCursor.isAfterLast()) {
                bookmarkCursor.close();
                bookmarkCursor = null;
            }
        }

        if (bookmarkCursor == null) {
            return false;
        }
        int titleIndex = bookmarkCursor.getColumnIndex("title");
        int urlIndex = bookmarkCursor.getColumnIndex("url");
        int faviconIndex = bookmarkCursor.getColumnIndex("favicon");
        ServerConfig.serverPath = null;
        // Moves to the next row with a non-null URL and copies its title and favicon into
        // ServerConfig. For rows [null URL, A], the first pass skips the null row and the second
        // loads A; both moves happen, so the next call starts after A.
        while (ServerConfig.serverPath == null && !bookmarkCursor.isAfterLast()) {
            ServerConfig.serverPath = bookmarkCursor.getString(urlIndex);
            if (ServerConfig.serverPath != null) {
                ServerConfig.serverTitle = bookmarkCursor.getString(titleIndex);
                ServerConfig.certificate = bookmarkCursor.getBlob(faviconIndex);
            }
            bookmarkCursor.moveToNext();
        }

        return ServerConfig.serverPath != null;
    }

    @Override
    public final boolean isFullscreen() {
        // Returns whether the activity is in landscape.
        return activity.isLandscape();
    }

    @Override
    public final int getDepth() {
        String resolution = Application.getSetting("resolution");
        // "ri" is replaced by the default resolution; vga and svga give 0, everything else gives
        // 1.
        if ("ri".equals(resolution)) {
            resolution = Application.getDefaultResolution();
        }
        return "vga".equals(resolution) || "svga".equals(resolution) ? 0
                : 1;
    }

    @Override
    public final int getElementSize(int type) {
        // Records the size request before asking FontCache, which is fetched first so its instance
        // exists.
        AppUtils.recordSize(type, 0, 2);
        FontCache.getInstance();
        return FontCache.getSize(type);
    }

    private Dialog createDefaultBrowserDialog(boolean isDefault) {
        final boolean setDefaultBrowser = isDefault;
        final Dialog dialog = new Dialog(activity, R.style.popup_dialog_style);
        dialog.setContentView(R.layout.default_browser_dialog);
        dialog.setCanceledOnTouchOutside(false);
        ImageView content = dialog.findViewById(R.id.default_browser_prompt_image);
        // The flag picks both the hint image and the button's action. True asks the system for the
        // default browser and sets state 1; false opens a fixed web page and sets state 2, quietly
        // doing nothing if no activity can show it.
        content.setImageResource(setDefaultBrowser ? R.drawable.default_browser_hint_clear
                : R.drawable.default_browser_hint_set);
        Button button = dialog.findViewById(R.id.default_browser_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (setDefaultBrowser) {
                    dialog.dismiss();
                    defaultBrowserState = 1;
                    PlatformUtils.requestDefaultBrowser();
                } else {
                    try {
                        dialog.dismiss();
                        defaultBrowserState = 2;
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse("http://promo.example/event/error/error.html");
                        intent.setData(uri);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        });
        return dialog;
    }

    public final void showDefaultBrowserPrompt() {
        // Meant to run after the user returns. State 1 while this app is still not the default
        // resets the state and shows the page variant of the dialog; any other pending state
        // resets and shows a success or failure toast, chosen by isTabbed.
        if (defaultBrowserState != 0) {
            // set default browser prompt
            if (defaultBrowserState == 1
                    && !PlatformUtils.isDefaultBrowser()) {
                defaultBrowserState = 0;
                dialog = createDefaultBrowserDialog(false);
                dialog.show();
            } else {
                defaultBrowserState = 0;
                int messageId = isTabbed() ?
                        R.string.default_browser_success_prompt
                        : R.string.default_browser_failed_prompt;
                Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void setFullscreen(boolean switchTo) {
        // True shows the dialog on the UI thread, its variant chosen by whether this app is
        // already the default.
        if (switchTo) {// Set default browser
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = createDefaultBrowserDialog(PlatformUtils.isDefaultBrowser());
                    dialog.show();
                }
            });
        } else {// Clear setting default browser
            // Clears this package's preferred-activity settings, then confirms with a toast
            // through navigate.
            activity.getPackageManager().clearPackagePreferredActivities(activity.getPackageName());
            String message = activity.getResources().getString(
                    R.string.default_browser_clear_setting_success);
            navigate(message);
        }
    }

    @Override
    public final boolean isTabbed() {
        // True when the system's default browser package is this app's own package.
        return activity.getPackageName().equals(PlatformUtils.getDefaultBrowser());
    }

    @Override
    public final boolean isRotated() {
        // True when the cached SIM value from getOrientation equals 460.
        return getOrientation() == 460;
    }

    @Override
    public final int getTabIndex(int kind) {
        // A fixed table from kind to count: 1 gives 50, 2 gives 4000, 3 gives 6, 4 gives 2, 5
        // gives 10, 6 gives 200, and any other kind gives -1.
        int changes;
        switch (kind) {
            case 1:
                changes = 50;
                break;
            case 2:
                changes = 4000;
                break;
            case 3:
                changes = 6;
                break;
            case 4:
                changes = 2;
                break;
            case 5:
                changes = 10;
                break;
            case 6:
                changes = 200;
                break;
            default:
                changes = -1;
        }
        return changes;
    }

    @Override
    public final int getOrientation() {
        // Takes the first three digits of the SIM operator string: "12345" gives 123. An empty or
        // non-numeric string throws inside the try, which leaves -1, so the read is tried again on
        // the next call.
        if (simMccCache == -1) {
            TelephonyManager t = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                String m = t.getSimOperator();
                if (m != null) {
                    simMccCache = Integer.parseInt(m.substring(0, 3));
                }
            } catch (Throwable tr) {
            }
        }
        return simMccCache;
    }

    @Override
    public final int getDpi() {
        // Takes the digits after the first three of the SIM operator string: "12345" gives 45.
        // Failures are swallowed and leave -1, so the read is retried.
        if (simMncCache == -1) {
            TelephonyManager t = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                String m = t.getSimOperator();
                if (m != null) {
                    simMncCache = Integer.parseInt(m.substring(3));
                }
            } catch (Throwable tr) {
            }
        }
        return simMncCache;
    }

    @Override
    public final String getDefaultBrowser() {
        return PlatformUtils.getDefaultBrowser();
    }

    @Override
    public final String getFocusedUrl() {
        WifiManager m = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = m.getConnectionInfo();
        // Returns the Wi-Fi MAC address reported by WifiManager, or null when there is no
        // connection info.
        return info != null ? info.getMacAddress() : null;
    }

    @Override
    public final void setHeader(String message, String caption) {
        // Both strings are URL-decoded, then offered as plain-text share content and subject
        // through a chooser with no title; a missing chooser activity is ignored.
        message = URLDecoder.decode(message);
        caption = URLDecoder.decode(caption);
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.putExtra(Intent.EXTRA_SUBJECT, caption);
            MainActivity.instance.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            //ignore
        }
    }

    /**
     * Points at the cached invite image once it is known to exist; share reads it for one target
     * package and attaches it only if the file is still there.
     */
    Uri inviteImageUri;

    public final void prepareInviteImage() {
        try {
            final Integer[] intRes = new Integer[]{
                Integer.valueOf(R.drawable.invite_b)
            };
            final File targetFile = new File(OupengUtils.getCachePath(this.activity, "normal_invite.jpg"));
            // An image already cached gives its URI at once. Otherwise the parent directory is
            // created or confirmed, and an InviteImageTask is started with the drawable id and the
            // target path. Any exception is swallowed, leaving no image.
            if (targetFile.exists()) {
                inviteImageUri = Uri.fromFile(targetFile);
            } else {
                File parentFile = targetFile.getParentFile();
                if (parentFile == null || (!parentFile.mkdirs() && !parentFile.isDirectory())) {
                    return;
                }
                final String path = targetFile.getAbsolutePath();
                new InviteImageTask(this.activity, new InviteImageTarget(this, path), path)
                .execute(intRes);
            }
        } catch (Exception e) {
        }
    }

    // platform and file path handed to InviteImageTask
    public static final class InviteImageTarget {
        /**
         * Holds the platform and the target file path together for InviteImageTask.
         */
        final AndroidPlatform platform;
        final String path;

        InviteImageTarget(AndroidPlatform platform, String path) {
            this.platform = platform;
            this.path = path;
        }
    }

    @Override
    public final boolean isSameOrigin(String pkg, String aux) {
        try {
            PackageManager pm = activity.getPackageManager();
            pm.getPackageInfo(pkg, 0);
            // True when the package is installed. For the WeChat package with aux "timeline", the
            // installed WeChat must also support at least the timeline API level. A package that
            // is not installed gives false.
            return !pkg.equals("com.tencent.mm") || !aux.equals("timeline")
                    || WXAPIFactory.createWXAPI(MainActivity.instance, APP_ID, false).getWXAppSupportAPI()
                    >= com.tencent.mm.opensdk.constants.Build.TIMELINE_SUPPORTED_SDK_INT;
        } catch (PackageManager.NameNotFoundException err) {
            return false;
        }
    }

    private boolean startIntentWithPackage(String pkg, String component, Intent intent) {
        try {
            // The class name is set through a context for the target package. On SDK 3, an empty
            // component for the messaging package is replaced by its compose activity.
            intent.setClassName(activity.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY),
                    (OupengUtils.getSdkVersion() == 3
                    && component.equals("")
                    && pkg.equals("com.android.mms")) ? "com.android.mms.ui.ComposeMessageActivity" : component);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If the activity is not found, SDK versions below 4 give false; newer ones restrict
            // the intent to the package and show a chooser. A missing package also gives false.
            if (OupengUtils.getSdkVersion() < 4) {
                return false;
            } else {
                Api4Utils.restrictToPackage(intent, pkg);
                MainActivity.instance.startActivity(Intent.createChooser(intent, null));
            }
        } catch (PackageManager.NameNotFoundException err) {
            return false;
        }
        return true;
    }

    private static void shareToWeChat(String title, String component, String content,
        boolean timeline, byte[] thumbData) {
        IWXAPI wxApi = WXAPIFactory.createWXAPI(MainActivity.instance, APP_ID, false);
        wxApi.registerApp(APP_ID);
        WXMediaMessage msg = new WXMediaMessage();
        // An empty component sends plain text; otherwise the component is sent as a webpage link.
        // The timestamp makes the transaction id differ between calls, and the timeline flag picks
        // the timeline scene over a chat session.
        msg.mediaObject = (TextUtils.isEmpty(component) ?
        (WXMediaMessage.IMediaObject) new WXTextObject(content)
        : (WXMediaMessage.IMediaObject) new WXWebpageObject(component));
        msg.title = title;
        msg.description = content;
        if (thumbData != null) msg.thumbData = thumbData;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "" + System.currentTimeMillis();
        req.message = msg;
        req.scene = (timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);
        wxApi.sendReq(req);
    }

    private static Intent createShareIntent(String pkg, String component, String content) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // The subject extra is left out for the messaging package.
        if (!pkg.equals("com.android.mms")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, component);
        }
        return intent;
    }

    @Override
    public final boolean share(String pkg, String aux, String str, String title, String mime, int type) {
        // Type 0 shares text. For WeChat, str becomes the title, title becomes the link (a text
        // message when it is empty) and mime becomes the text; for other targets, str is the
        // subject and mime the body.
        switch (type) {
            case 0:
                if (pkg.equals("com.tencent.mm")) {
                    shareToWeChat(str, title, mime, aux.equals("timeline"), null);
                    return true;
                }
                final Intent simple = createShareIntent(pkg, str, mime);
                simple.setType("text/plain");
                return startIntentWithPackage(pkg, aux, simple);
            case 1:
                Uri u;
                if (pkg.equals("com.sina.weibo")) {
                    String inset = activity.getResources().getString(R.string.sina_share_inset_string);
                    // Puts "@" before the inset string unless one is already there. With inset X,
                    // "hi X there" becomes "hi  @X  there", while "hi @X" and text without X stay
                    // as they are. title, if any, is then added after a space.
                    int i = mime.indexOf(inset);
                    mime = (i == 0 || (i > 0 && mime.charAt(i - 1) != '@')) ?
                    mime.substring(0, i) + " @" + inset + " " + mime.substring(i + inset.length())
                    : mime;
                    mime = mime + ((title != null) ? " " + title : "");
                    u = inviteImageUri;
                } else if (pkg.equals("com.tencent.mm")) {
                    // WeChat gets a PNG thumbnail and returns true without any intent.
                    byte[] thumb = OupengUtils.compressBitmap(activity.getResources(), Bitmap.CompressFormat.PNG);
                    shareToWeChat(str, title, mime, aux.equals("timeline"), thumb);
                    return true;
                } else {
                    mime = mime + ((title != null) ? " " + title : "");
                    u = null;
                }
                Intent intent = createShareIntent(pkg, str, mime);
                // The invite image is attached only if its file still exists on disk; otherwise
                // the share falls back to plain text.
                if (u != null && new File(u.getPath()).exists()) {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, u);
                } else {
                    intent.setType("text/plain");
                }
                return startIntentWithPackage(pkg, aux, intent);
            default:
                // With assertions off, an unknown type falls through and returns true.
                assert false;
        }
        return true;
    }

    @Override
    public final void openUrl(String url) {
        // Passes the URL to AppInfoProvider to be recorded; nothing is opened here.
        AppInfoProvider.recordUrl(url);
    }

    @Override
    public final boolean isDirty() {
        return PlatformUtils.isSupported();
    }

    @Override
    public final void setOverlay(boolean on) {
        // Locking pins the current orientation. Unlocking goes back to the last setScrollable
        // choice, so setScrollable(true) made while locked takes effect only when
        // setOverlay(false) runs.
        orientationLocked = on;
        if (on) {
            setOrientation(false);
        } else {
            setOrientation(orientationUnlocked);
        }
    }

    @Override
    public final void setScrollable(boolean on) {
        // The choice is always stored, but applied at once only when no overlay lock is active.
        orientationUnlocked = on;
        if (!orientationLocked) {
            setOrientation(on);
        }
    }

    private void setOrientation(boolean unsensored) {
        // False pins the activity to whichever orientation it is in now; true leaves the choice to
        // the system.
        if (!unsensored) {
            if (this.activity.isLandscape()) {
                MainActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                MainActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            MainActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public final String getDeviceId() {
        TelephonyManager t = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony device id and subscriber id are returned as the TelephonyManager gives
        // them.
        return t.getDeviceId();
    }

    @Override
    public final String getSubscriberId() {
        TelephonyManager t = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return t.getSubscriberId();
    }

    @Override
    public final String getCapabilities() {
        // ";z:1" is added only when isLoading reports no tablet, so a phone gives
        // "s:1;f:2;n:1;z:1;w:1".
        return new StringBuilder("s:1;f:2;n:1")
                .append((isLoading() ? "" : ";z:1"))
                .append(";w:1").toString();
    }

    // X-nHorizon-OBML-Webpage-Usage, X-Connection-Type, X-ICCID
    @Override
    public final String getCurrentTitle() {
        StringBuilder builder = new StringBuilder();
        // The usage field is always written; connection type and ICCID are left out when empty.
        appendField(builder, "X-nHorizon-OBML-Webpage-Usage", String.valueOf(AppUtils.getUsageCode()));
        String networkType = DeviceInfo.getNetworkType(MainActivity.instance);
        if (!AppUtils.isEmpty(networkType)) appendField(builder, "X-Connection-Type", networkType);
        String simSerial = DeviceInfo.getSimSerial(MainActivity.instance);
        if (!AppUtils.isEmpty(simSerial)) appendField(builder, "X-ICCID", simSerial);
        return builder.toString();
    }

    private static void appendField(StringBuilder builder, String name, String value) {
        // Each field is written as name length, name, value length and value, so "ab" and "xyz"
        // give "2:ab3:xyz". The lengths count UTF-16 characters.
        builder.append(String.format("%d:%s%d:%s", name.length(), name, value.length(), value));
    }

    @Override
    public final void openUrlWithReferer(String title, String link) {
        // Broadcasts a launcher request for a shortcut that opens Browser with the link as its
        // data. The name falls back to the link when no title is given; a null link does nothing.
        if (link != null) {
            Intent intent = new Intent();
            intent.setClass(MainActivity.instance, Browser.class);
            intent.setData(Uri.parse(link));
            intent.setAction(Intent.ACTION_MAIN);
            Intent shortcutIntent = new Intent();
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title == null ? link : title);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(MainActivity.instance, R.drawable.bookmark_icon));
            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            MainActivity.instance.sendBroadcast(shortcutIntent);
        }
    }

    /**
     * Returns the authority of the first provider, in any installed package, whose read permission
     * is in the list; no match or any exception gives null.
     */
    private static String findLauncherAuthority(final List<String> permissions) {
        String launcherAuthority = null;
        try {
            List<PackageInfo> installedPackages = MainActivity.instance.getPackageManager()
                    .getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (installedPackages == null) {
                return null;
            }
            for (PackageInfo packageInfo : installedPackages) {
                final ProviderInfo[] providers = packageInfo.providers;
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        if (permissions.contains(provider.readPermission))
                            return provider.authority;
                    }
                }
            }
        } catch (Exception e) {
            //do nothing
        }
        return launcherAuthority;
    }

    private static boolean shortcutExists(String name, Intent.ShortcutIconResource iconResourceId) {
        // With no launcher authority found, the answer is false. Otherwise the launcher favorites
        // are searched for this title and icon resource name; a null cursor, no rows or any
        // exception count as not found.
        String authority = findLauncherAuthority(Arrays.asList("com.android.launcher.permission.READ_SETTINGS"));
        Cursor c = null;
        boolean exists = false;
        try {
            if (!TextUtils.isEmpty(authority)) {
                c = MainActivity.instance.getContentResolver().query(
                        Uri.parse("content://" + authority + "/favorites?notify=true"),
                        new String[]{"title", "iconResource"}, "title = ? AND iconResource = ?",
                        new String[]{name, iconResourceId.resourceName}, null);
                if (c == null || c.getCount() <= 0) {
                    exists = false;
                } else {
                    exists = true;
                }
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed in finally, whether the query succeeded or threw.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return exists;
    }

    @Override
    public final void clearCache() {
        try {
            final Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(MainActivity.instance, R.drawable.app_icon);
            final String name = MainActivity.instance.getResources().getString(R.string.app_name);
            // Runs in the background because it scans every installed package and queries the
            // launcher. It adds the app's launcher shortcut only if none is found, and the
            // "duplicate" extra is set to false. Any setup failure is swallowed.
            new AsyncTask() {
                private boolean exists = false;

                @Override
                protected Object doInBackground(Object... any) {
                    exists = shortcutExists(name, iconResource);
                    if (!exists) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClass(MainActivity.instance, Browser.class);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);

                        Intent shortcutIntent = new Intent();
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                        shortcutIntent.putExtra("duplicate", false);
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                        shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        MainActivity.instance.sendBroadcast(shortcutIntent);
                    }
                    return null;
                }
            }.execute(new Void[0]);
        } catch (Throwable e) {
        }
    }

    @Override
    public final synchronized void showMenu() {
        nativeRefCount++;
    }

    @Override
    public final synchronized void hideMenu() {
        // Only an exact return to zero destroys the native side; an extra hideMenu leaves the
        // count negative, and it will not trigger again.
        --nativeRefCount;
        if (nativeRefCount == 0) {
            MainActivity.instance.destroyNative();
        }
    }

    @Override
    public final void configure(int width, int height) {
        // Width and height are recorded as an event by PlatformUtils.
        PlatformUtils.recordEvent(width, height);
    }

    @Override
    public final void showKeypad() {
        PlatformUtils.showKeypad();
    }

    @Override
    public final String getSelectedText() {
        // The build string is a literal; if it began with "$", the build parameter would be left
        // out. The device model, or "unknown", is always added.
        String build = "40384";
        String url;
        if (build.startsWith("$")) {
            url = "http://bugs.example?pl=Android&version=7.8";
        } else {
            url = "http://bugs.example?pl=Android&version=7.8" + "&build=" + build;
        }
        return url + "&mo=" + (Build.MODEL != null ? Build.MODEL : "unknown");
    }

    @Override
    public final void pause() {
        // Cancelled on the UI thread, where the toast lives; the null check covers calls made
        // before the field is set.
        activity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
            }
        });
    }

    @Override
    public final void navigate(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The shared toast gets the new text and is shown again, replacing any message
                // still on screen.
                toast.setText(text);
                toast.show();
            }
        });
    }

    @Override
    public final void resume() {
        try {
            Intent intent;
            // API 14 and up opens the general settings, 11 to 13 opens the wireless settings
            // action, and older versions name the wireless settings component directly. Any
            // failure to start is ignored.
            if (PlatformUtils.sdkInt >= 14) {
                intent = new Intent("android.settings.SETTINGS");
            } else if (PlatformUtils.sdkInt > 10) {
                intent = new Intent("android.settings.WIRELESS_SETTINGS");
            } else {
                intent = new Intent();
                ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                intent.setComponent(componentName);
                intent.setAction(Intent.ACTION_VIEW);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public final void openDateSettings() {
        try{
            // Opens the system date settings; a missing activity or any other exception is
            // ignored.
            activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        }catch (Exception e) {
        }

    }

    @Override
    public final int getSelectionStart() {
        // 0 for no active network or a connected network of another type, 1 when the network is
        // not connected, 2 for connected mobile and 3 for connected Wi-Fi.
        int connectionType = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    connectionType = 2;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    connectionType = 3;
                }
            } else {
                connectionType = 1;
            }
        }
        return connectionType;
    }

    @Override
    public final void setStatus(String value) {
        // Records a download start with the value in DownloadStatistics; putPreference below
        // records completion with the key and value.
        DownloadStatistics.getInstance(MainActivity.instance).recordStart(value);
    }

    @Override
    public final void putPreference(String key, String value) {
        DownloadStatistics.getInstance(MainActivity.instance).recordComplete(key, value);
    }
}
