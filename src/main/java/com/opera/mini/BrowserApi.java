package com.opera.mini;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Host browser operations used by the client. Every member is abstract, so an implementation must
 * supply all of them.
 */
public interface BrowserApi {

    public boolean hasCookie(final String cookieName);

    public void navigate(final String uri);

    public void init();

    public void setRunning(boolean running);

    public boolean isExiting();

    public void release();

    public void showPanel();

    public void hidePanel();

    public boolean isTelevision();

    public int getScreenHeight();

    public int getBackCountOrNone();

    public void configure(int width, int height);

    public void setBounds(int x, int y, int w, int h);

    public void clearHistory();

    public void clearCache();

    /**
     * Declares IOException so stream failures while restoring reach the caller; the version is
     * passed separately from the stream.
     */
    public void restoreState(DataInputStream in, int version) throws IOException;

    public void saveState(DataOutputStream out) throws IOException;

    public void setHeader(String name, String value);

    public void hideEditor(Object editor);

    public void setEditorBounds(Object editor, int x, int y, int w, int h, int minW, int minH);

    public void setEditorText(Object editor, String text);

    /**
     * Sets the URL editor's text; the flag tells a secure page.
     */
    public void setUrlText(Object editor, String text, boolean secure);

    public String getViewText(Object id);

    public int getDisplayWidth();

    public void setFullScreen(boolean fullScreen);

    /**
     * Shares to the app pkg (aux names its activity, or "timeline" for WeChat); type 0 shares
     * text, type 1 a link with the invite image where there is one.
     */
    public boolean share(String pkg, String aux, String str, String title, String mime, int type);

    public String getDefaultBrowser();

    public String getDeviceId();

    public String getSubscriberId();

    public String getCapabilities();

    public int getMemoryUsage();

    /**
     * openInBackground, openConnection and fetchResource all declare IOException, so connection
     * failures must be handled by callers.
     */
    public DataStore openInBackground(String url, String mode) throws IOException;

    public boolean isSameOrigin(String base, String other);

    public String getHeaderValue(String key);

    public boolean isSecure();

    public String getCurrentTitle();

    public void setStatus(String value);

    public void showMenu();

    public Tab getHomePage();

    public void hideMenu();

    public boolean isRotated();

    public void setFullscreen(boolean state);

    public Tab getCurrentTab();

    public void showKeypad();

    public boolean isOnline();

    public BrowserSettings getSettings();

    public String getFocusedUrl();

    public void putPreference(String key, String value);

    public boolean isFullscreen();

    public boolean isDirty();

    public FontSource getFontSource();

    public void startSession();

    public int getTabIndex(int pageIndex);

    public InputStream openStream(String url);

    public int compareText(String value, String model);

    public String getSelectedText();

    public void endSession();

    public int getDepth();

    public void openUrlWithReferer(String value, String referrer);

    public void close();

    public void setOverlay(boolean state);

    public void pause();

    public void resume();

    public void setScrollable(boolean scrollable);

    public void openDateSettings();

    public int getOrientation();

    public boolean isTabbed();

    public int getSelectionStart();

    public void stop();

    public int getLoadProgress();

    public void invalidate();

    public boolean isLocked(String value) throws IOException;

    public void updateMenu();

    public void saveFile(String filename, String mime) throws IOException;

    public int getDisplayHeight();

    public boolean isLoading();

    public void recycle();

    public PageConnection createPageConnection(int bufferSize, byte encoding, boolean secure);

    public int getElementSize(int type);

    public int getDpi();

    public void openUrl(String value);

    public ClipboardHelper getClipboard();

    public int getScreenWidth();

    public Decoder createDecoder();

    public boolean isBusy();

    /**
     * Thirteen positional parameters. Callers must keep the order: input type, text, bounds, the
     * two insets, selection start and length, font, mode, IME action.
     */
    public Object createEditor(int inputType, String text, int left, int top, int right, int bottom, int minW, int minH, int start, int length, Font font, int mode, int action);

    public DataStore openConnection(String url, String mode) throws IOException;

    public DataStore fetchResource(String url) throws IOException;

}
