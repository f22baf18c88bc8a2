package unnamed;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.opera.mini.Application;
import com.opera.mini.AppUtils;
import com.opera.mini.android.Api9Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Keeps the last speed dial config and the diff against the one before it, and hands both to
 * Application.breamVm. updatedItems, addedItems and removedItems hold the result of the latest
 * diffItems call until the next one.
 */
public class SpeedDialManager
{
    private static SpeedDialManager instance;
    private static boolean assertionsDisabled;
    private final List updatedItems;
    private final List addedItems;
    private final List removedItems;
    private final SpeedDialContentHandler contentHandler;
    private final List ignoredIds;
    private final ThreadPoolExecutor executor;
    List currentItems;
    
    /**
     * Synchronized so that concurrent first calls still build only one instance.
     */
    public static synchronized SpeedDialManager getInstance() {
        if (SpeedDialManager.instance == null) {
            SpeedDialManager.instance = new SpeedDialManager();
        }
        return SpeedDialManager.instance;
    }
    
    private SpeedDialManager() {
        super();
        this.updatedItems = new LinkedList();
        this.addedItems = new LinkedList();
        this.removedItems = new LinkedList();
        this.contentHandler = new SpeedDialContentHandler(this);
        this.ignoredIds = new ArrayList();
        // One thread with an unbounded queue, so thumbnail fetches run one at a time in submission
        // order. ThumbnailFetchTask depends on this because every fetch writes to the same
        // download path.
        this.executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        if (Build.VERSION.SDK_INT >= 9) {
            // On SDK 9 and later the idle worker ends after 30 seconds; on older levels it stays
            // alive.
            Api9Utils.allowCoreThreadTimeOut(this.executor, true);
        }
        // ThumbnailFetchTask casts its current thread to WorkerThread, so fetch tasks must run
        // only on this executor.
        this.executor.setThreadFactory(new ThreadFactory() {
            @Override
            public final Thread newThread(final Runnable task) {
                return new WorkerThread(task);
            }
        });
    }
    
    /**
     * Diffs the previous snapshot against the stored content, then pushes. If either parse fails,
     * the exception is logged and the diff lists keep their earlier contents, which are still
     * pushed.
     */
    final boolean rePushSpeedDials2() {
        try {
            final File configLastTime = new File(this.contentHandler.getBaseDir(), "configLastTime.xml");
            final List items = this.parseConfig(new FileInputStream(configLastTime), true).items;
            this.currentItems = this.parseConfig(this.contentHandler.openContentStream(), true).items;
            this.diffItems(items, this.currentItems);
        }
        catch (Exception ex) {
            Log.e("speeddialmanager", "rePushSpeedDials(), " + ex);
        }
        return this.pushToNative(false);
    }
    
    /**
     * The re-push runs only when a snapshot from earlier content exists. It starts after 10000 ms
     * on the Timer's own thread, which then ends.
     */
    public final void scheduleRePush() {
        PushedContentManager.getInstance().register(this.contentHandler);
        try {
            if (new File(this.contentHandler.getBaseDir(), "configLastTime.xml").exists()) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        timer.cancel();
                        rePushSpeedDials2();
                    }
                }, 10000L);
            }
        }
        catch (Exception ex) {
            Log.e("speeddialmanager", "rePushSpeedDialsIfNeeded(), " + ex);
        }
    }
    
    /**
     * When b is true, the header attributes are skipped: the interval stays 0 and the returned set
     * is empty. Any exception, including malformed XML, yields null. The stream is closed.
     */
    SpeedDialConfig parseConfig(final InputStream inputStream, final boolean b) {
        try {
            final XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
            pullParser.setInput(inputStream, "UTF-8");
            // The events are START_DOCUMENT then START_TAG, so the root element must be Favorites.
            pullParser.require(0, null, null);
            pullParser.next();
            pullParser.require(2, null, "Favorites");
            long longValue = 0L;
            Uri uri = null;
            int n = 0;
            int n2 = 0;
            final LinkedList<SpeedDialItem> list = new LinkedList<SpeedDialItem>();
            final HashSet<String> set = new HashSet<String>();
            if (!b) {
                final String attributeValue = pullParser.getAttributeValue(null, "checkInterval");
                if (attributeValue != null) {
                    final SpeedDialContentHandler contentHandler = this.contentHandler;
                    longValue = IoUtils2.parseLongOrDefault(attributeValue, 10L);
                }
                else {
                    final SpeedDialContentHandler contentHandler2 = this.contentHandler;
                    // With no checkInterval the value is 1440; after the *60 below the manifest
                    // gets 86400.
                    longValue = 1440L;
                }
                final String attributeValue2 = pullParser.getAttributeValue(null, "resourcePath");
                if (attributeValue2 != null) {
                    uri = Uri.parse(attributeValue2);
                }
                // A full parse needs resourcePath, because thumbnail URIs are built from it.
                if (uri == null) {
                    return null;
                }
                n = Application.getThumbnailWidth();
                n2 = Application.getThumbnailHeight();
            }
            while (pullParser.next() != 1) {
                if (pullParser.getEventType() == 2 && "Favorite".equals(pullParser.getName())) {
                    final int intValue = IoUtils2.parseIntOrDefault(pullParser.getAttributeValue(null, "id"), -1);
                    final String attributeValue3 = pullParser.getAttributeValue(null, "url");
                    final String attributeValue4 = pullParser.getAttributeValue(null, "title");
                    final String attributeValue5 = pullParser.getAttributeValue(null, "thumb");
                    // A single id below 10000, or a missing or unparsable id (which gives -1),
                    // discards the whole config rather than only this item.
                    if (intValue < 10000) {
                        Log.e("speeddialmanager", "parsePushedContentCfgFile(), bad id: " + intValue + ", skip it!");
                        return null;
                    }
                    list.add(new SpeedDialItem(intValue, attributeValue3, attributeValue4, attributeValue5));
                    if (!b) {
                        // For example, resourcePath R, width 256, height 160 and thumb "a.png"
                        // give R/256/160/a.png.
                        set.add(Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(uri, Integer.valueOf(n).toString()), Integer.valueOf(n2).toString()), attributeValue5).toString());
                    }
                }
            }
            return new SpeedDialConfig(set, longValue * 60L, list);
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            AppUtils.closeQuietly(inputStream);
        }
    }
    
    /**
     * list holds the old items and list2 the new ones. Matching is by id, and only the first old
     * item with the same id counts.
     */
    void diffItems(final List list, final List list2) {
        this.updatedItems.clear();
        this.addedItems.clear();
        this.removedItems.clear();
        final LinkedList<Integer> list3 = new LinkedList<Integer>();
        for (final SpeedDialItem speedDialItem : (List<SpeedDialItem>) list2) {
            boolean b = false;
            for (final SpeedDialItem speedDialItem2 : (List<SpeedDialItem>) list) {
                if (speedDialItem.id == speedDialItem2.id) {
                    b = true;
                    list3.add(speedDialItem.id);
                    // An updated entry carries an empty url, and an empty title or thumbnail where
                    // that field is unchanged.
                    if (!speedDialItem.title.equals(speedDialItem2.title) || !speedDialItem.thumbnail.equals(speedDialItem2.thumbnail)) {
                        this.updatedItems.add(new SpeedDialItem(speedDialItem.id, "", speedDialItem.title.equals(speedDialItem2.title) ? "" : speedDialItem.title, speedDialItem.thumbnail.equals(speedDialItem2.thumbnail) ? "" : speedDialItem.thumbnail));
                        break;
                    }
                    else {
                        // A url-only change is logged but not reported as an update.
                        if (speedDialItem.url.equals(speedDialItem2.url)) {
                            break;
                        }
                        Log.e("speeddialmanager", "diffPushedSpeedDials(), Error, speed dial item: " + speedDialItem.id + ", its url changed from " + speedDialItem2.url + " to " + speedDialItem.url);
                        break;
                    }
                }
            }
            if (!b) {
                this.addedItems.add(speedDialItem);
            }
        }
        // Old ids never matched by a new item become removals.
        for (final SpeedDialItem speedDialItem3 : (List<SpeedDialItem>) list) {
            if (!list3.contains(speedDialItem3.id)) {
                this.removedItems.add(speedDialItem3);
            }
        }
    }
    
    /**
     * Failures are ignored, so a missing asset simply leaves no resized thumbnail.
     */
    private void deployResource(final String s) {
        InputStream open = null;
        try {
            open = AppContext.getContext().getAssets().open("preinstall/favorites/res/" + s);
            final ByteArrayOutputStream stream = IoUtils2.scaleToPng(open, Application.getThumbnailWidth(), Application.getThumbnailHeight());
            if (stream != null) {
                final byte[] byteArray = stream.toByteArray();
                IoUtils2.writeToFile(new ByteArrayInputStream(byteArray), this.contentHandler.getResourceFile(s));
            }
        }
        catch (IOException ex) {}
        finally {
            AppUtils.closeQuietly(open);
        }
    }
    
    /**
     * Format: item count as one byte, then a 4-byte id per item. Returns null on any exception.
     */
    private static byte[] buildIdBytes(final List list) {
        byte[] byteArray;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(list.size());
            for (final SpeedDialItem speedDialItem : (List<SpeedDialItem>) list) {
                dataOutputStream.writeInt(speedDialItem.id);
            }
            byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception ex) {
            Log.e("speeddialmanager", "Error occurs when construct byte array for bream side handling: " + ex.getMessage());
            byteArray = null;
        }
        return byteArray;
    }
    
    /**
     * Format per item: 4-byte id, writeUTF url, writeUTF title, then a 4-byte length and the
     * thumbnail bytes (length 0 for no thumbnail). An unreadable thumbnail file makes the whole
     * result null. The passed list itself loses its ignored items.
     */
    private byte[] buildItemBytes(final List list) {
        byte[] byteArray;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // drop items whose ids were marked as ignored
            int i = 0;
            while (i < list.size()) {
                if (this.ignoredIds.contains(((SpeedDialItem) list.get(i)).id)) {
                    list.remove(i);
                }
                else {
                    ++i;
                }
            }
            dataOutputStream.writeByte(list.size());
            for (final SpeedDialItem speedDialItem : (List<SpeedDialItem>) list) {
                dataOutputStream.writeInt(speedDialItem.id);
                dataOutputStream.writeUTF(speedDialItem.url);
                dataOutputStream.writeUTF(speedDialItem.title);
                if (speedDialItem.thumbnail.equals("")) {
                    dataOutputStream.writeInt(0);
                }
                else {
                    BufferedInputStream bufferedInputStream = null;
                    try {
                        final File resourceFile = this.contentHandler.getResourceFile(speedDialItem.thumbnail);
                        bufferedInputStream = new BufferedInputStream(new FileInputStream(resourceFile));
                        final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                        IoUtils2.copy(bufferedInputStream, byteArrayOutputStream2);
                        final byte[] byteArray2 = byteArrayOutputStream2.toByteArray();
                        dataOutputStream.writeInt(byteArray2.length);
                        dataOutputStream.write(byteArray2, 0, byteArray2.length);
                    }
                    finally {
                        AppUtils.closeQuietly(bufferedInputStream);
                    }
                }
            }
            byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception ex) {
            Log.e("speeddialmanager", "Error occurs when construct byte array for bream side handling: " + ex.getMessage());
            byteArray = null;
        }
        return byteArray;
    }
    
    /**
     * b is true only for the predefined deploy. That path skips prepareCall and invokes entry 9
     * directly, and a failure there is only logged.
     */
    boolean pushToNative(final boolean b) {
        final boolean b2 = !b;
        final byte[] buildIdBytes = buildIdBytes(this.currentItems);
        final byte[] buildItemBytes = this.buildItemBytes(this.updatedItems);
        final byte[] buildItemBytes2 = this.buildItemBytes(this.addedItems);
        final byte[] buildIdBytes2 = buildIdBytes(this.removedItems);
        // Nothing is pushed unless all four arrays were built.
        if (buildIdBytes == null || buildItemBytes == null || buildItemBytes2 == null || buildIdBytes2 == null) {
            return false;
        }
        if (Application.instance == null || Application.instance.isClosed()) {
            return false;
        }
        try {
            if (b2) {
                Application.instance.beginCall();
            }
            // The push order (current ids, updated, added, removed, then the flag) is the order
            // entry 9 reads its arguments in.
            Application.breamVm.apush(Application.breamVm.wrapBytes(buildIdBytes, 0, buildIdBytes.length));
            Application.breamVm.apush(Application.breamVm.wrapBytes(buildItemBytes, 0, buildItemBytes.length));
            Application.breamVm.apush(Application.breamVm.wrapBytes(buildItemBytes2, 0, buildItemBytes2.length));
            Application.breamVm.apush(Application.breamVm.wrapBytes(buildIdBytes2, 0, buildIdBytes2.length));
            Application.breamVm.ipush(b ? 1 : 0);
            // entry 9 is ONNEWSPEEDDIALS
            if (b2) {
                Application.instance.dispatch(9);
            }
            else {
                try {
                    Application.breamVm.invokeEntry(9);
                }
                catch (Throwable t) {
                    Log.e("speeddialmanager", "failed to invoke entry ONNEWSPEEDDIALS");
                }
            }
        }
        catch (RuntimeException ex) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns "" when the asset is missing or unreadable.
     */
    private static String readAssetVersion() {
        final String s = null;
        String string;
        try {
            string = IoUtils2.readString(AppContext.getContext().getAssets().open("preinstall/favorites/version"), Charset.defaultCharset());
        }
        catch (Exception ex) {
            string = s;
        }
        return (string == null) ? "" : string;
    }
    
    private static boolean writeVersion(final File file, final String s) {
        FileUtils.ensureDirectory(file.getParentFile());
        return FileUtils.writeString(s, file, Charset.defaultCharset());
    }
    
    /**
     * With no version file, the predefined config is applied and the version is written whatever
     * the outcome. With an equal version, nothing happens. With a different version, only the
     * thumbnails are redeployed, and the version is written only if the asset config parses.
     */
    public final void deployPredefinedSpeedDials() {
        final File file = new File(this.contentHandler.getBaseDir(), "/version");
        final String assetVersion = readAssetVersion();
        if (!file.exists()) {
            this.applyPredefinedConfig();
            writeVersion(file, assetVersion);
            return;
        }
        if (assetVersion.equals(FileUtils.readString(file, Charset.defaultCharset()))) {
            return;
        }
        InputStream inputStream = null;
        try {
            inputStream = AppContext.getContext().getAssets().open("preinstall/favorites/config.xml");
            final SpeedDialConfig config = this.parseConfig(new ByteArrayInputStream(IoUtils2.readBytes(inputStream)), true);
            if (config == null) {
                return;
            }
            for (final SpeedDialItem speedDialItem : (List<SpeedDialItem>) config.items) {
                this.deployResource(speedDialItem.thumbnail);
            }
            writeVersion(file, assetVersion);
        }
        catch (Exception ex) {
            Log.e("speeddialmanager", "deployPredefinedSpeedDial, failed to save preinstall favorites resources.");
        }
        finally {
            AppUtils.closeQuietly(inputStream);
        }
    }
    
    /**
     * Saves the current content as the snapshot, replaces the content with the bundled config,
     * diffs the snapshot against it, deploys the thumbnails and pushes.
     */
    private boolean applyPredefinedConfig() {
        InputStream inputStream = null;
        List<SpeedDialItem> list = null;
        try {
            inputStream = this.contentHandler.openContentStream();
            final File file = new File(this.contentHandler.getBaseDir(), "configLastTime.xml");
            IoUtils2.writeToFile(inputStream, file);
            final SpeedDialConfig last = this.parseConfig(new FileInputStream(file), true);
            // Stored content that does not parse counts as none, as below.
            list = last != null ? last.items : new LinkedList<SpeedDialItem>();
        }
        catch (FileNotFoundException ex) {
            // With no stored content yet, the old side is empty, so every bundled item counts as
            // added.
            list = new LinkedList<SpeedDialItem>();
        }
        catch (IOException ex2) {
            Log.e("speeddialmanager", "deployPredefinedSpeedDial(), " + ex2);
            return false;
        }
        finally {
            AppUtils.closeQuietly(inputStream);
        }
        try {
            inputStream = AppContext.getContext().getAssets().open("preinstall/favorites/config.xml");
            this.contentHandler.saveContent(IoUtils2.readBytes(inputStream));
            final SpeedDialConfig config = this.parseConfig(this.contentHandler.openContentStream(), true);
            if (config == null) {
                return false;
            }
            this.currentItems = config.items;
            this.diffItems(list, this.currentItems);
            FileUtils.ensureDirectory(this.contentHandler.getResourceDir());
            final Iterator iterator = config.items.iterator();
            while (iterator.hasNext()) {
                this.deployResource(((SpeedDialItem) iterator.next()).thumbnail);
            }
            return this.pushToNative(true);
        }
        catch (Exception ex4) {
            Log.e("speeddialmanager", "deployPredefinedSpeedDial(), " + ex4);
            return false;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ex5) {}
            }
        }
    }
    
    /**
     * Ids may repeat. They filter only buildItemBytes, that is, updated and added items.
     */
    public final void ignoreIds(final int[] array) {
        for (int i = 0; i < array.length; ++i) {
            this.ignoredIds.add(array[i]);
        }
    }
    
    public final void ignoreId(final int n) {
        this.ignoredIds.add(n);
    }
    
    public final void clearConfigLastTime() {
        new File(this.contentHandler.getBaseDir(), "configLastTime.xml").delete();
    }
    
    /**
     * Output is a 4-byte length followed by the file bytes. A null or missing file gives four zero
     * bytes, so only an IOException returns null.
     */
    static byte[] readFileBytes(final File file) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (file == null) {
                dataOutputStream.writeInt(0);
            }
            else {
                final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                BufferedInputStream bufferedInputStream;
                try {
                    bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                }
                catch (FileNotFoundException ex) {
                    Log.e("speeddialmanager", "writeIconFromFile(), FileNotFoundException: " + ex);
                    dataOutputStream.writeInt(0);
                    final byte[] byteArray = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.close();
                    dataOutputStream.close();
                    return byteArray;
                }
                try {
                    IoUtils2.copy(bufferedInputStream, byteArrayOutputStream2);
                }
                finally {
                    AppUtils.closeQuietly(bufferedInputStream);
                }
                final byte[] byteArray2 = byteArrayOutputStream2.toByteArray();
                dataOutputStream.writeInt(byteArray2.length);
                dataOutputStream.write(byteArray2, 0, byteArray2.length);
            }
            final byte[] byteArray3 = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            return byteArray3;
        }
        catch (IOException ex2) {
            Log.e("speeddialmanager", "constructByteArrayFromInputStream(), Error occurs when construct byte array for bream side handling: " + ex2.getMessage());
            return null;
        }
    }
    
    /**
     * Entry 10 reads the icon bytes first and then the url string.
     */
    static void pushThumbnail(final byte[] array, final String s) {
        if (!SpeedDialManager.assertionsDisabled && (s == null || s.length() <= 0)) {
            throw new AssertionError();
        }
        if (!SpeedDialManager.assertionsDisabled && (array == null || array.length <= 0)) {
            throw new AssertionError();
        }
        if (Application.instance != null && !Application.instance.isClosed()) {
            try {
                Application.instance.beginCall();
                Application.breamVm.apush(Application.breamVm.wrapBytes(array, 0, array.length));
                Application.breamVm.apush(Application.breamVm.wrapString(s));
                Application.instance.dispatch(10);
            }
            catch (RuntimeException ex) {}
        }
    }
    
    public final void fetchThumbnail(final String s) {
        this.executor.execute(new ThumbnailFetchTask(this, s));
    }
    
    static {
        // Set once from the class's assertion status, so the checks in pushThumbnail run only when
        // assertions are enabled.
        SpeedDialManager.assertionsDisabled = !SpeedDialManager.class.desiredAssertionStatus();
    }
}
