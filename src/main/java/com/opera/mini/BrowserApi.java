package com.opera.mini;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Host browser operations used by the client. Every member is abstract, so an implementation must
 * supply all of them, including both setText overloads.
 */
public interface BrowserApi {

    public boolean hasCookie(final String cookieName);

    public void navigate(final String uri);

    public void refresh();

    public int getBackCount();

    public int getForwardCount();

    public void setSize(int w, int h);

    public void setBounds(int x, int y, int w, int h);

    public void clearHistory();

    public void clearCache();

    /**
     * Declares IOException so stream failures while restoring reach the caller; tabCount is passed
     * separately from the stream.
     */
    public void readState(DataInputStream snapshot, int tabCount) throws IOException;

    public void writeState(DataOutputStream snapshot) throws IOException;

    public void setHeader(String name, String value);

    public void attach(Object handle);

    public void drawAt(Object surface, int x, int y, int w, int h, int offsetX, int offsetY);

    public void setText(Object id, String text);

    /**
     * This overload adds a password flag; the two-argument form carries none.
     */
    public void setText(Object id, String text, boolean password);

    public String getViewText(Object id);

    public int getScrollPosition();

    public void setEnabled(boolean state);

    /**
     * Takes the URL parts as separate strings plus a depth, so callers must pass them in this
     * exact order.
     */
    public boolean isAllowed(String scheme, String user, String password, String host, String port, int depth);

    public String getTitle();

    public String getUrl();

    public String getReferrer();

    public int getMemoryUsage();

    /**
     * openStore, createStore and getStore all declare IOException, so store failures must be
     * handled by callers.
     */
    public DataStore openStore(String name, String mode) throws IOException;

    public boolean isSameOrigin(String base, String other);

    public String resolveUrl(String location);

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

    public Surface getBrowserView();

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

    public void refreshView();

    public int getOrientation();

    public boolean isTabbed();

    public int getSelectionStart();

    public void stop();

    public int getLoadProgress();

    public void invalidate();

    public boolean isLocked(String value) throws IOException;

    public void updateMenu();

    public void saveFile(String filename, String mime) throws IOException;

    public int getHeight();

    public boolean isLoading();

    public void recycle();

    public Debug createDebug(int groups, byte format, boolean verbose);

    public int getTabState(int index);

    public int getDpi();

    public void openUrl(String value);

    public ClipboardHelper getBookmarks();

    public int getWidth();

    public String getHost();

    public Decoder getDisplay();

    public boolean isBusy();

    /**
     * Thirteen positional parameters. Callers must keep the order: kind, text, geometry, the two
     * colours, flags, style, parent, index, count.
     */
    public Object createElement(int kind, String text, int x, int y, int width, int height, int color, int background, int flags, int style, Element parent, int index, int count);

    public DataStore createStore(String value, String options) throws IOException;

    public DataStore getStore(String name) throws IOException;

}
