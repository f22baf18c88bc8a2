/*
 * Drives AndroidPlatform, the object the launched app leaves in Application.platform, through the
 * calls the script makes on it. These cover editor views over the page, fonts, links and sharing
 * turned into intents, shortcuts, device facts, saved state and orientation. Effects on the script
 * side are read back from ShadowBreamVM's recorded calls, each with a kind (entry or command), an
 * id and a list of values. Effects on Android are read from Robolectric shadows of started
 * activities, broadcasts, dialogs and toasts. Much view work is posted to the main looper, so
 * tests call idle before looking at views.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.opera.mini.Application;
import com.opera.mini.Font;
import com.opera.mini.FontSource;
import com.oupeng.mini.classic.R;

import standin.ShadowBreamVM;

/** Jobs 27, 28, 30 and 31: the platform services the script calls, on the running activity. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private MainActivity main;
    private AndroidPlatform platform;

    @Before
    public void start() throws Exception {
        // launch returns an ActivityController, and get gives the running MainActivity, whose
        // layout holds the editor's float bar buttons.
        main = AppLauncher.launch().get();
        // Read only after the launch, as the tests rely on the started app to have set it; the
        // cast fails unless the platform is an AndroidPlatform.
        platform = (AndroidPlatform) Application.platform;
    }

    /**
     * Runs every task queued on the main looper, so posted view changes have happened before the
     * next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a view found in the activity's layout; here these are the float bar buttons, which
     * change the editor's text at its caret.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
    }

    @Test
    public void editorOverThePageReachesTheScript() throws Exception {
        // the core notes the tab whose field the script opens the editor for
        Application.instance.activeTabId = ShadowBreamVM.ref("tab");
        // Family 0, face 0, 20 px; the editor's text size is later expected to equal this 20.
        Font font = platform.getFontSource().getFont(0, 0, 20);
        // kind 6 (URL), mode 1 (changes are sent), action 4 (search)
        EditView editor = (EditView) platform.createEditor(6, "example", 10, 20, 300, 60, 2, 3, 0, 0, font, 1, 4);
        idle();
        assertTrue(editor instanceof URLEditView);
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals(EditorInfo.IME_ACTION_SEARCH, editor.getImeOptions());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editor.getLayoutParams();
        // The margins and width come from the box plus the two offsets after it. Left 12 is x 10
        // plus 2, top 23 is y 20 plus 3, and width 298 is 300 less the 2.
        assertEquals(Arrays.asList(12, 23, 298), Arrays.asList(params.leftMargin, params.topMargin, params.width));
        assertEquals(20f, editor.getTextSize(), 0f);

        // the float bar inserts its labels at the caret, a dot after a dot only once
        editor.setSelection(0);
        // With the caret at 0, www inserts four characters there and leaves the caret after them,
        // at 4.
        click(R.id.www_button);
        assertEquals("www.example", editor.getText().toString());
        assertEquals(4, editor.getSelectionStart());
        editor.setSelection(editor.length());
        click(R.id.dot_button);
        click(R.id.com_button);
        click(R.id.slash_button);
        click(R.id.back_button);
        click(R.id.cn_button);
        assertEquals("www.example.com.cn/", editor.getText().toString());
        // The text is 19 characters long. The caret at 18 sits just before the slash, so back
        // moved it one place left and cn went in there; forward then moves it to the end, 19.
        assertEquals(18, editor.getSelectionStart());
        click(R.id.forward_button);
        assertEquals(19, editor.getSelectionStart());
        // typing: the text up to the caret, whether the caret ends it, and a commit
        assertEquals(Arrays.asList("tab", "www.example.com.cn/", 0, 1), ShadowBreamVM.last("entry", 53).values);

        // An editor action sends entry 52 with the tab ref and 3, although the field was made with
        // the search action.
        editor.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(Arrays.asList("tab", 3), ShadowBreamVM.last("entry", 52).values);

        // Back closes the editor: command 49, then entry 51; the emptied text is not sent
        int typed = count(53);
        // The true result shows Back is taken before the input method sees it. typed, counted just
        // above, must match the count afterwards, which proves no further entry 53 was sent.
        assertTrue(editor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(Arrays.asList("tab", 0, 0), ShadowBreamVM.last("entry", 51).values);
        assertNotNull(ShadowBreamVM.last("command", 49));
        assertEquals(typed, count(53));
        assertEquals(View.GONE, editor.getVisibility());
        // Closing also clears the tab the core noted when the editor was opened.
        assertEquals(0, Application.instance.activeTabId);
    }

    /**
     * Counts every recorded entry call with the given id. The record only grows, so callers
     * compare counts taken before and after a step.
     */
    private static int count(int entry) {
        int n = 0;
        for (ShadowBreamVM.Call call : ShadowBreamVM.calls()) {
            n += call.kind.equals("entry") && call.id == entry ? 1 : 0;
        }
        return n;
    }

    @Test
    public void editorIsPlacedFilledAndHidden() {
        Font font = platform.getFontSource().getFont(0, 0, 20);
        // a read-only field (flag 0x2000), then on the same view a multi-line password field
        // (kind 1 with flags 0x1000 and 0x40000), text selected, which is enabled and takes typing
        View readOnly = (View) platform.createEditor(0x2001, "", 0, 0, 200, 80, 0, 0, 0, 0, font, 0, 5);
        idle();
        assertFalse(readOnly.isEnabled());
        // The two ints before the font, 0 and 1, come back as the selection, and the CRLF in the
        // text is stored as a single newline; typing then replaces the selected "a".
        EditView editor = (EditView) platform.createEditor(0x41001, "a\r\nb", 0, 0, 200, 80, 0, 0, 0, 1, font, 0, 5);
        idle();
        assertEquals(R.id.editview, editor.getId());
        assertEquals("a\nb", editor.getText().toString());
        assertEquals(Arrays.asList(0, 1), Arrays.asList(editor.getSelectionStart(), editor.getSelectionEnd()));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C));
        assertEquals("c\nb", editor.getText().toString());
        assertEquals(EditorInfo.IME_ACTION_NEXT, editor.getImeOptions());
        // Offsets 1 and 1 follow the same rule as in the first test: left 6 is 5 plus 1, top 7 is
        // 6 plus 1, width 99 is 100 less 1 and height 49 is 50 less 1.
        platform.setEditorBounds(editor, 5, 6, 100, 50, 1, 1);
        platform.setEditorText(editor, "typed");
        idle();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editor.getLayoutParams();
        // a multi-line field takes the height it is given
        assertEquals(Arrays.asList(6, 7, 99, 49), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals("typed", platform.getViewText(editor));
        // Setting text puts the caret at its end, 5 for "typed".
        assertEquals(5, editor.getSelectionStart());
        platform.hideEditor(editor);
        idle();
        assertEquals(View.GONE, editor.getVisibility());
        // Hiding empties the editor, and getViewText answers null for any object that is not an
        // editor view.
        assertEquals("", platform.getViewText(editor));
        assertNull(platform.getViewText("not an editor"));
    }

    /**
     * Native graphics give real font metrics, which the height and width comparisons below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fontsByFamilyFaceAndSizeClass() {
        FontSource fonts = platform.getFontSource();
        // a 320 px screen is a normal one: size classes of 15, 19 and 23 px; any other class is medium
        assertEquals(Arrays.asList(0, 1, 2, 1), Arrays.asList(platform.getElementSize(0),
                platform.getElementSize(1), platform.getElementSize(2), platform.getElementSize(9)));
        assertEquals(100, fonts.getScale(2));
        // Family 32 with face 1 gives a bold monospace font, and family 128 with face 2 an italic
        // serif one. Asking again with the same three values returns the very same object.
        Font mono = fonts.getFont(32, 1, 19);
        Font serif = fonts.getFont(128, 2, 23);
        assertEquals(Arrays.asList("monospace", true, false), Arrays.asList(mono.getFamilyName(), mono.isBold(), mono.isItalic()));
        assertEquals(Arrays.asList("serif", false, true), Arrays.asList(serif.getFamilyName(), serif.isBold(), serif.isItalic()));
        assertEquals("sans", fonts.getDefaultFont().getFamilyName());
        assertSame(mono, fonts.getFont(32, 1, 19));
        assertTrue(serif.getHeight() > fonts.getFont(64, 0, 15).getHeight());
        // measureChars measures 3 characters from offset 1 of "xabcx", which is "abc", so both
        // widths must agree.
        assertEquals(mono.measureString("abc"), mono.measureChars("xabcx".toCharArray(), 1, 3));
        // the size classes the layout asked for go out in the header block's usage code
        assertTrue((usageCode() & 7) == 7);
    }

    /** The usage code in the header block, whose fields are length-prefixed names and values. */
    private int usageCode() {
        // getCurrentTitle returns the header block, and its first field must be the usage one.
        String block = platform.getCurrentTitle();
        // The name is preceded by its length, 29, and followed by the value's length and a colon.
        // For example, a block starting with that name and then "2:15" yields 15.
        Matcher m = Pattern.compile("^29:X-nHorizon-OBML-Webpage-Usage(\\d+):").matcher(block);
        assertTrue(block, m.find());
        // The value is read as exactly as many characters as its length prefix gives.
        return Integer.parseInt(block.substring(m.end(), m.end() + Integer.parseInt(m.group(1))));
    }

    @Test
    public void externalLinksBecomeIntents() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // isLocked is handed a link and is expected to start an activity for it. The query's body
        // becomes the sms_body extra and is dropped from the data URI.
        platform.isLocked("sms:12345?body=hi");
        Intent sms = app.getNextStartedActivity();
        assertEquals(Arrays.asList(Intent.ACTION_SENDTO, "sms:12345", "hi"),
                Arrays.asList(sms.getAction(), sms.getDataString(), sms.getStringExtra("sms_body")));
        // For mms, the cc recipient is appended to the address after a comma, and subject becomes
        // an extra.
        platform.isLocked("mms:123?cc=456&subject=s");
        Intent mms = app.getNextStartedActivity();
        assertEquals(Arrays.asList("mms:123,456", "s"), Arrays.asList(mms.getDataString(), mms.getStringExtra("subject")));
        platform.isLocked("http://example.com/page");
        Intent http = app.getNextStartedActivity();
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, "http://example.com/page", true),
                Arrays.asList(http.getAction(), http.getDataString(), http.hasCategory(Intent.CATEGORY_BROWSABLE)));
        // this client opens web links itself, so they go to the system browser
        assertEquals("com.android.browser", http.getComponent().getPackageName());
        // an apk link is handed to the system download manager and recorded for the installer
        assertTrue(platform.isLocked("http://dl.example/game.apk"));
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The download's row carries the URL, and its id keys a positive value in the named
        // preferences.
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            assertTrue(c.moveToFirst());
            assertEquals("http://dl.example/game.apk", c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
            long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("nhorizon_download_request_prefs",
                    Context.MODE_PRIVATE).getLong(String.valueOf(id), 0) > 0);
        }
        // with no messaging app an sms link fails as an unsupported scheme does
        app.checkActivities(true);
        // checkActivities makes starting an unresolvable intent throw, and the test expects
        // isLocked to surface that as an IOException.
        assertThrows(IOException.class, () -> platform.isLocked("sms:12345"));
    }

    @Test
    public void sharingGoesToTheAppOrReportsItMissing() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        shadowOf(main.getPackageManager()).installPackage(chat);
        // WeChat is not installed: the script is told so and does not share to it
        assertFalse(platform.isSameOrigin("com.tencent.mm", "timeline"));
        assertTrue(platform.isSameOrigin("com.example.chat", ""));
        // share sends the text and the URL joined by a space as EXTRA_TEXT and the subject as
        // EXTRA_SUBJECT, aimed at the named class.
        assertTrue(platform.share("com.example.chat", "com.example.chat.Share", "Subject", "http://example.com/", "Look", 1));
        Intent sent = app.getNextStartedActivity();
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "text/plain", "Look http://example.com/", "Subject", "com.example.chat.Share"),
                Arrays.asList(sent.getAction(), sent.getType(), sent.getStringExtra(Intent.EXTRA_TEXT),
                        sent.getStringExtra(Intent.EXTRA_SUBJECT), sent.getComponent().getClassName()));
        assertFalse(platform.share("com.example.absent", "", "Subject", null, "Look", 0));

        // the named activity is missing: the chooser offers the package's own activities
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        ComponentName send = new ComponentName("com.example.chat", "com.example.chat.Send");
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        pm.addActivityIfNotPresent(send);
        pm.addIntentFilterForActivity(send, filter(Intent.ACTION_SEND, "text/plain"));
        // The chooser needs its own filter to be resolvable once checking is on.
        pm.addActivityIfNotPresent(chooser);
        pm.addIntentFilterForActivity(chooser, filter(Intent.ACTION_CHOOSER, null));
        // From here unresolvable starts fail, so the explicit start of the missing Gone activity
        // cannot succeed and share must fall back to a chooser.
        app.checkActivities(true);
        assertTrue(platform.share("com.example.chat", "com.example.chat.Gone", "Subject", null, "Look", 1));
        // The chooser's EXTRA_INTENT is the intent it offers, and resolving it must land on Send,
        // the package's own send activity.
        Intent offered = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(send, main.getPackageManager().queryIntentActivities(offered, 0).get(0).activityInfo.getComponentName());
    }

    /**
     * Implicit activity intents only match filters in CATEGORY_DEFAULT, hence the category;
     * addDataType can throw for a malformed type, hence throws Exception.
     */
    private static IntentFilter filter(String action, String type) throws Exception {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            f.addDataType(type);
        }
        return f;
    }

    @Test
    public void shortcutAndDefaultBrowser() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // openUrlWithReferer is expected to broadcast a launcher shortcut named by its first
        // argument that opens its second.
        platform.openUrlWithReferer("News", "http://news.example/");
        Intent shortcut = app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("News", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("http://news.example/", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());

        // this client is the default browser: the dialog asks to clear it, then the user is told it is the default
        assertEquals(main.getPackageName(), platform.getDefaultBrowser());
        platform.setFullscreen(true);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.default_browser_button).performClick();
        Intent settings = app.getNextStartedActivity();
        assertEquals(Arrays.asList(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + main.getPackageName()),
                Arrays.asList(settings.getAction(), settings.getDataString()));
        // showDefaultBrowserPrompt reports success with a toast. setFullscreen(false) then shows
        // the clear-setting toast once the looper runs.
        platform.showDefaultBrowserPrompt();
        assertEquals(main.getString(R.string.default_browser_success_prompt), ShadowToast.getTextOfLatestToast());
        platform.setFullscreen(false);
        idle();
        assertEquals(main.getString(R.string.default_browser_clear_setting_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceFactsAndState() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(platform.getSelectedText().endsWith("&build=40384&mo=" + Build.MODEL));
        assertEquals("s:1;f:2;n:1;z:1;w:1", platform.getCapabilities());
        assertEquals(PlatformUtils.getClientId(), platform.getHeaderValue("OM-Oupeng-ID"));
        // network class: 3 on wifi, 2 on mobile, 1 when not connected
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // getSelectionStart returns the network class. A mobile network that is disconnected
        // counts as no connection, 1.
        assertEquals(3, platform.getSelectionStart());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(1, platform.getSelectionStart());

        // assets: no density variant of "v" here, so the plain one
        assertEquals(main.getAssets().open("v").available(), platform.openStream("/v").available());
        // A missing asset gives null rather than an exception; "/v" above resolved to the asset
        // "v" without its slash.
        assertNull(platform.openStream("missing"));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // state holds what was saved before the restore, and is fed back below under version 3.
        platform.saveState(new DataOutputStream(saved));
        byte[] state = saved.toByteArray();
        // Under version 4 the stream is read as an int, 7, then a string in DataOutput's UTF form:
        // two length bytes, 0 and 5, then "cmnet".
        platform.restoreState(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 7, 0, 5, 'c', 'm', 'n', 'e', 't'})), 4);
        saved.reset();
        platform.saveState(new DataOutputStream(saved));
        assertEquals(Arrays.asList(7, "cmnet"), readState(saved.toByteArray()));
        // an older version has no network state: what is kept stays
        platform.restoreState(new DataInputStream(new ByteArrayInputStream(state)), 3);
        // Had version 3 read the earlier bytes, 7 and "cmnet" would have been replaced by what was
        // saved first.
        saved.reset();
        platform.saveState(new DataOutputStream(saved));
        assertEquals(Arrays.asList(7, "cmnet"), readState(saved.toByteArray()));

        platform.saveFile("555", "hello");
        Intent sms = app.getNextStartedActivity();
        assertEquals(Arrays.asList("smsto:555", "hello"), Arrays.asList(sms.getDataString(), sms.getStringExtra("sms_body")));
        assertFalse(platform.hasCookie("application/x-nothing"));
        // compareText returns 0 and opens the file URI with its type lowered to "text/plain".
        assertEquals(0, platform.compareText("file:///sdcard/a.txt", "TEXT/PLAIN"));
        Intent view = app.getNextStartedActivity();
        assertEquals(Arrays.asList("file:///sdcard/a.txt", "text/plain"), Arrays.asList(view.getDataString(), view.getType()));

        // orientation: locked to the current one while the overlay shows, free again after
        platform.setOverlay(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        // setScrollable must not release the orientation pin the overlay set.
        platform.setScrollable(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        platform.setOverlay(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());

        platform.navigate("Saved");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        platform.resume();
        assertEquals("android.settings.SETTINGS", app.getNextStartedActivity().getAction());
        platform.openDateSettings();
        assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, app.getNextStartedActivity().getAction());
    }

    /**
     * Reads the saved state back in the order it is written: the int first, then the UTF string.
     */
    private static java.util.List<Object> readState(byte[] state) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
        return Arrays.asList(in.readInt(), in.readUTF());
    }

    @Test
    public void theKeyboardIsJudgedAgainstTheDisplayAfterARotation() throws Exception {
        // Started in landscape, then turned to portrait, as Android hands the activity the change.
        RuntimeEnvironment.setQualifiers("+land");
        // Launched under the landscape qualifier, so the display height read next is the landscape
        // one.
        org.robolectric.android.controller.ActivityController<MainActivity> landscape = AppLauncher.launch();
        unnamed.SoftKeyboardDetector detector = new unnamed.SoftKeyboardDetector();
        final java.util.List<Boolean> shown = new java.util.ArrayList<Boolean>();
        detector.setListener(shown::add);
        int wide = landscape.get().getWindowManager().getDefaultDisplay().getHeight();
        // Measured 20 pixels short of the landscape display height. The listener records nothing
        // for this, as the final one-element list shows.
        detector.onMeasure(0, View.MeasureSpec.makeMeasureSpec(wide - 20, View.MeasureSpec.EXACTLY));
        RuntimeEnvironment.setQualifiers("+port");
        // configurationChange hands the activity the portrait configuration, as Android does on
        // rotation, so the display now reports the portrait height.
        landscape.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        int tall = landscape.get().getWindowManager().getDefaultDisplay().getHeight();
        // The keyboard takes 150 pixels of the portrait display.
        detector.onMeasure(wide - 20, View.MeasureSpec.makeMeasureSpec(tall - 150, View.MeasureSpec.EXACTLY));
        assertEquals(Arrays.asList(true), shown);
    }
}
