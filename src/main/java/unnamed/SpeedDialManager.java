/*
 * Keeps speed dial items in step between pushed or preinstalled XML config and the native side
 * reached through Application.breamVm. parseConfig turns XML into items. diffItems compares an old
 * list with a new one and fills the shared updated, added and removed lists. pushToNative
 * serializes those lists plus currentItems, so currentItems must be set and diffItems run before
 * each push. The snapshot configLastTime.xml in the handler's base dir serves as the old list for
 * later diffs, and thumbnail fetches run on one low-priority worker thread and are sent through
 * entry 10.
 */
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

public class SpeedDialManager
{
    /**
     * Created lazily by getInstance.
     */
    private static SpeedDialManager instance;
    /**
     * These three lists hold the result of the last diffItems call and are read by pushToNative.
     */
    private final List updatedItems;
    private final List addedItems;
    private final List removedItems;
    private final SpeedDialContentHandler contentHandler;
    /**
     * Filled by ignoreId and ignoreIds; no shown code removes entries, so ids stay ignored for the
     * life of the instance.
     */
    private final List ignoredIds;
    /**
     * One thread with an unbounded queue, so thumbnail fetches run one at a time in the order they
     * are queued.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Latest config items; set by parseContent, rePushSpeedDials and applyPredefinedConfig, and
     * sent only as ids by pushToNative.
     */
    List currentItems;
    
    /**
     * synchronized so two first calls at once still create a single instance.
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
        this.executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // allowCoreThreadTimeOut exists only from API 9; there the idle worker ends after 30 s,
        // while older platforms keep it alive.
        if (Build.VERSION.SDK_INT >= 9) {
            Api9Utils.allowCoreThreadTimeOut(this.executor, true);
        }
        // Every worker must be a WorkerThread, because ThumbnailFetchTask casts the current thread
        // to it to get a connection manager.
        this.executor.setThreadFactory(new ThreadFactory() {
            @Override
            public final Thread newThread(final Runnable task) {
                return new WorkerThread(task);
            }
        });
    }
    
    /**
     * Diffs the snapshot's items (old) against the stored content (new), which also becomes
     * currentItems. A missing snapshot or a null parse throws before the diff, is logged, and the
     * push still runs with the lists left from an earlier diff.
     */
    final boolean rePushSpeedDials() {
        try {
            final File configLastTime = new File(this.contentHandler.getBaseDir(), "configLastTime.xml");
            final List lastItems = this.parseConfig(new FileInputStream(configLastTime), true).items;
            this.currentItems = this.parseConfig(this.contentHandler.openContentStream(), true).items;
            this.diffItems(lastItems, this.currentItems);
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
        // Registration happens on every call, whether or not a re-push is scheduled.
        PushedContentManager.getInstance().register(this.contentHandler);
        try {
            if (new File(this.contentHandler.getBaseDir(), "configLastTime.xml").exists()) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        timer.cancel();
                        rePushSpeedDials();
                    }
                }, 10000L);
            }
        }
        catch (Exception ex) {
            Log.e("speeddialmanager", "rePushSpeedDialsIfNeeded(), " + ex);
        }
    }
    
    /**
     * When itemsOnly is true, the header attributes are skipped: the interval stays 0 and the returned set
     * is empty. Any exception, including malformed XML, yields null. The stream is closed.
     */
    SpeedDialConfig parseConfig(final InputStream inputStream, final boolean itemsOnly) {
        try {
            final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, "UTF-8");
            parser.require(XmlPullParser.START_DOCUMENT, null, null);
            parser.next();
            // The first element must be Favorites; anything else throws and the method returns
            // null.
            parser.require(XmlPullParser.START_TAG, null, "Favorites");
            long checkInterval = 0L;
            Uri resourcePath = null;
            int width = 0;
            int height = 0;
            final LinkedList<SpeedDialItem> items = new LinkedList<SpeedDialItem>();
            final HashSet<String> thumbnailUrls = new HashSet<String>();
            if (!itemsOnly) {
                final String interval = parser.getAttributeValue(null, "checkInterval");
                if (interval != null) {
                    // A present but unparsable checkInterval becomes 10, and a missing one 1440;
                    // the return multiplies by 60, so 1440 gives 86400.
                    checkInterval = IoUtils.parseLongOrDefault(interval, 10L);
                }
                else {
                    checkInterval = 1440L;
                }
                final String path = parser.getAttributeValue(null, "resourcePath");
                if (path != null) {
                    resourcePath = Uri.parse(path);
                }
                // A full parse needs resourcePath, since every thumbnail URL is built from it.
                if (resourcePath == null) {
                    return null;
                }
                // The device's thumbnail size becomes part of each URL path.
                width = Application.getThumbnailWidth();
                height = Application.getThumbnailHeight();
            }
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only Favorite start tags count, at any depth; all other events are skipped.
                if (parser.getEventType() == XmlPullParser.START_TAG && "Favorite".equals(parser.getName())) {
                    // A missing or non-numeric id becomes -1, which the next check rejects.
                    final int id = IoUtils.parseIntOrDefault(parser.getAttributeValue(null, "id"), -1);
                    final String url = parser.getAttributeValue(null, "url");
                    final String title = parser.getAttributeValue(null, "title");
                    final String thumbnail = parser.getAttributeValue(null, "thumb");
                    // A single bad id rejects the whole config, not only that item.
                    if (id < 10000) {
                        Log.e("speeddialmanager", "parsePushedContentCfgFile(), bad id: " + id + ", skip it!");
                        return null;
                    }
                    // An absent url, title or thumb attribute leaves that field null; diffItems
                    // and buildItemBytes call methods on these fields.
                    items.add(new SpeedDialItem(id, url, title, thumbnail));
                    if (!itemsOnly) {
                        // Example: resourcePath base, size 200 by 150 and thumb a.png give
                        // base/200/150/a.png. Being a set, duplicate URLs collapse into one.
                        thumbnailUrls.add(Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(resourcePath, Integer.toString(width)), Integer.toString(height)), thumbnail).toString());
                    }
                }
            }
            return new SpeedDialConfig(thumbnailUrls, checkInterval * 60L, items);
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            // Runs on every path, including the early returns of null.
            AppUtils.closeQuietly(inputStream);
        }
    }
    
    /**
     * oldItems holds the old items and newItems the new ones. Matching is by id, and only the first old
     * item with the same id counts.
     */
    void diffItems(final List oldItems, final List newItems) {
        // Clearing first makes the three lists describe only this diff.
        this.updatedItems.clear();
        this.addedItems.clear();
        this.removedItems.clear();
        // Ids of old items matched by some new item; every old item with such an id stays out of
        // removedItems.
        final LinkedList<Integer> matchedIds = new LinkedList<Integer>();
        for (final SpeedDialItem item : (List<SpeedDialItem>) newItems) {
            boolean found = false;
            for (final SpeedDialItem oldItem : (List<SpeedDialItem>) oldItems) {
                if (item.id == oldItem.id) {
                    found = true;
                    matchedIds.add(item.id);
                    if (!item.title.equals(oldItem.title) || !item.thumbnail.equals(oldItem.thumbnail)) {
                        // Unchanged fields become empty strings and url is always empty. Example:
                        // old (10005, News, n.png) and new (10005, Daily, n.png) give (10005, "",
                        // Daily, "").
                        this.updatedItems.add(new SpeedDialItem(item.id, "", item.title.equals(oldItem.title) ? "" : item.title, item.thumbnail.equals(oldItem.thumbnail) ? "" : item.thumbnail));
                        break;
                    }
                    else {
                        // With title and thumbnail equal, a url change is only logged and lands in
                        // no list.
                        if (item.url.equals(oldItem.url)) {
                            break;
                        }
                        Log.e("speeddialmanager", "diffPushedSpeedDials(), Error, speed dial item: " + item.id + ", its url changed from " + oldItem.url + " to " + item.url);
                        break;
                    }
                }
            }
            // A new id not among the old ones is reported as added.
            if (!found) {
                this.addedItems.add(item);
            }
        }
        // Example: old ids 10001 and 10002 against new 10002 and 10003 give added 10003 and
        // removed 10001.
        for (final SpeedDialItem oldItem : (List<SpeedDialItem>) oldItems) {
            if (!matchedIds.contains(oldItem.id)) {
                this.removedItems.add(oldItem);
            }
        }
    }
    
    /**
     * Scales a bundled thumbnail asset to the device thumbnail size and writes it as PNG to the
     * handler's resource file of the same name. IO errors are swallowed and a null scale result
     * writes nothing, so one bad asset does not stop the caller's loop.
     */
    private void deployResource(final String fileName) {
        InputStream in = null;
        try {
            in = AppContext.getContext().getAssets().open("preinstall/favorites/res/" + fileName);
            final ByteArrayOutputStream png = IoUtils.scaleToPng(in, Application.getThumbnailWidth(), Application.getThumbnailHeight());
            if (png != null) {
                IoUtils.writeToFile(new ByteArrayInputStream(png.toByteArray()), this.contentHandler.getResourceFile(fileName));
            }
        }
        catch (IOException ex) {}
        finally {
            AppUtils.closeQuietly(in);
        }
    }
    
    /**
     * Format: one count byte, then a 4-byte big-endian id per item; two ids give 9 bytes. A null
     * list throws inside the try and yields null.
     */
    private static byte[] buildIdBytes(final List items) {
        byte[] byteArray;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // writeByte stores only the low 8 bits of the size.
            dataOutputStream.writeByte(items.size());
            for (final SpeedDialItem item : (List<SpeedDialItem>) items) {
                dataOutputStream.writeInt(item.id);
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
     * Same count byte, then per item: the id as int, url and title via writeUTF (2-byte length
     * plus modified UTF-8), and the thumbnail file as int length plus bytes. Ignored items are
     * removed from the passed list itself, so the shared updated and added lists lose them too. A
     * missing thumbnail file throws and the whole result is null.
     */
    private byte[] buildItemBytes(final List items) {
        byte[] byteArray;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // drop items whose ids were marked as ignored
            int i = 0;
            // Removing by index without advancing keeps the element that slides into slot i from
            // being skipped.
            while (i < items.size()) {
                if (this.ignoredIds.contains(((SpeedDialItem) items.get(i)).id)) {
                    items.remove(i);
                }
                else {
                    ++i;
                }
            }
            // The count is written after filtering, so it matches the records that follow.
            dataOutputStream.writeByte(items.size());
            for (final SpeedDialItem item : (List<SpeedDialItem>) items) {
                dataOutputStream.writeInt(item.id);
                dataOutputStream.writeUTF(item.url);
                dataOutputStream.writeUTF(item.title);
                // An empty name, as in update records with an unchanged thumbnail, sends length 0
                // and no image bytes.
                if (item.thumbnail.equals("")) {
                    dataOutputStream.writeInt(0);
                }
                else {
                    BufferedInputStream bufferedInputStream = null;
                    try {
                        // The name is resolved in the handler's resource dir, where deployResource
                        // writes predefined thumbnails.
                        final File resourceFile = this.contentHandler.getResourceFile(item.thumbnail);
                        bufferedInputStream = new BufferedInputStream(new FileInputStream(resourceFile));
                        final ByteArrayOutputStream thumbnailOut = new ByteArrayOutputStream();
                        IoUtils.copy(bufferedInputStream, thumbnailOut);
                        final byte[] thumbnail = thumbnailOut.toByteArray();
                        dataOutputStream.writeInt(thumbnail.length);
                        dataOutputStream.write(thumbnail, 0, thumbnail.length);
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
     * predefined is true only for the predefined deploy. That path skips prepareCall and invokes entry 9
     * directly, and a failure there is only logged.
     */
    boolean pushToNative(final boolean predefined) {
        // All four arrays are built before any VM call, so a push is either complete or not
        // started.
        final byte[] currentIds = buildIdBytes(this.currentItems);
        final byte[] updated = this.buildItemBytes(this.updatedItems);
        final byte[] added = this.buildItemBytes(this.addedItems);
        final byte[] removedIds = buildIdBytes(this.removedItems);
        // A null array means its list could not be serialized; nothing reaches the VM.
        if (currentIds == null || updated == null || added == null || removedIds == null) {
            return false;
        }
        // No push while the application is missing or closed; the caller gets false and the lists
        // stay as they are.
        if (Application.instance == null || Application.instance.isClosed()) {
            return false;
        }
        try {
            if (!predefined) {
                Application.instance.beginCall();
            }
            // Stack order: current ids, updated items, added items, removed ids, then the int flag
            // last.
            Application.breamVm.apush(Application.breamVm.wrapBytes(currentIds, 0, currentIds.length));
            Application.breamVm.apush(Application.breamVm.wrapBytes(updated, 0, updated.length));
            Application.breamVm.apush(Application.breamVm.wrapBytes(added, 0, added.length));
            Application.breamVm.apush(Application.breamVm.wrapBytes(removedIds, 0, removedIds.length));
            Application.breamVm.ipush(predefined ? 1 : 0);
            // entry 9 is ONNEWSPEEDDIALS
            if (!predefined) {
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
            // Only RuntimeException reaches here; the predefined path catches any Throwable from
            // invokeEntry itself, so it returns true even when entry 9 fails.
            return false;
        }
        return true;
    }
    
    /**
     * A missing asset or read error gives an empty string, never null, so callers can call equals
     * on the result.
     */
    private static String readAssetVersion() {
        String version;
        try {
            version = IoUtils.readString(AppContext.getContext().getAssets().open("preinstall/favorites/version"), Charset.defaultCharset());
        }
        catch (Exception ex) {
            version = null;
        }
        return (version == null) ? "" : version;
    }
    
    /**
     * Creates the parent dir first; the result of writeString is returned, though the callers
     * shown ignore it.
     */
    private static boolean writeVersion(final File file, final String version) {
        FileUtils.ensureDirectory(file.getParentFile());
        return FileUtils.writeString(version, file, Charset.defaultCharset());
    }
    
    /**
     * First run (no version file): applies the whole preinstalled config and records the asset
     * version. Later runs do nothing if the stored version equals the asset version; otherwise
     * they redeploy only the thumbnails and update the version, without diffing or pushing.
     */
    public final void deployPredefinedSpeedDials() {
        final File file = new File(this.contentHandler.getBaseDir(), "/version");
        final String assetVersion = readAssetVersion();
        if (!file.exists()) {
            this.applyPredefinedConfig();
            // The version is recorded whether or not applyPredefinedConfig succeeded.
            writeVersion(file, assetVersion);
            return;
        }
        if (assetVersion.equals(FileUtils.readString(file, Charset.defaultCharset()))) {
            return;
        }
        InputStream inputStream = null;
        try {
            inputStream = AppContext.getContext().getAssets().open("preinstall/favorites/config.xml");
            // itemsOnly is true, so a resourcePath attribute is not required.
            final SpeedDialConfig config = this.parseConfig(new ByteArrayInputStream(IoUtils.readBytes(inputStream)), true);
            if (config == null) {
                return;
            }
            for (final SpeedDialItem item : (List<SpeedDialItem>) config.items) {
                this.deployResource(item.thumbnail);
            }
            // Reached after every thumbnail was tried, since deployResource swallows its own IO
            // errors.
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
     * Two phases. First the stored content is copied to configLastTime.xml and its items become
     * the old list, empty when nothing is stored or it does not parse. Then the asset config
     * replaces the stored content, its items become currentItems, the two are diffed, thumbnails
     * are deployed and the lists are pushed with predefined true.
     */
    private boolean applyPredefinedConfig() {
        InputStream inputStream = null;
        List<SpeedDialItem> lastItems = null;
        try {
            inputStream = this.contentHandler.openContentStream();
            final File file = new File(this.contentHandler.getBaseDir(), "configLastTime.xml");
            IoUtils.writeToFile(inputStream, file);
            final SpeedDialConfig last = this.parseConfig(new FileInputStream(file), true);
            // Stored content that does not parse counts as none, as below.
            lastItems = last != null ? last.items : new LinkedList<SpeedDialItem>();
        }
        catch (FileNotFoundException ex) {
            // No stored content yet, so the diff reports every asset item as added.
            lastItems = new LinkedList<SpeedDialItem>();
        }
        catch (IOException ex2) {
            // Any other IO error stops before the asset config is saved, leaving stored content as
            // it was.
            Log.e("speeddialmanager", "deployPredefinedSpeedDial(), " + ex2);
            return false;
        }
        finally {
            AppUtils.closeQuietly(inputStream);
        }
        try {
            inputStream = AppContext.getContext().getAssets().open("preinstall/favorites/config.xml");
            // The asset is saved first and then read back, so currentItems comes from the saved
            // copy.
            this.contentHandler.saveContent(IoUtils.readBytes(inputStream));
            final SpeedDialConfig config = this.parseConfig(this.contentHandler.openContentStream(), true);
            if (config == null) {
                return false;
            }
            this.currentItems = config.items;
            this.diffItems(lastItems, this.currentItems);
            // deployResource writes into this dir, so it must exist first.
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
            // Closes the asset stream; the stream from openContentStream was already closed by
            // parseConfig.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ex5) {}
            }
        }
    }
    
    /**
     * Ids pile up across calls, duplicates included; they filter only updated and added items, not
     * current or removed ids.
     */
    public final void ignoreIds(final int[] ids) {
        for (int i = 0; i < ids.length; ++i) {
            this.ignoredIds.add(ids[i]);
        }
    }
    
    public final void ignoreId(final int id) {
        this.ignoredIds.add(id);
    }
    
    /**
     * Without the snapshot, scheduleRePush schedules nothing and a later rePushSpeedDials fails
     * before its diff.
     */
    public final void clearConfigLastTime() {
        new File(this.contentHandler.getBaseDir(), "configLastTime.xml").delete();
    }
    
    /**
     * Frames a file as a 4-byte length plus its bytes; a 3-byte file gives 7 bytes. A null or
     * missing file gives just a zero length (4 zero bytes); other IO errors give null.
     */
    static byte[] readFileBytes(final File file) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (file == null) {
                dataOutputStream.writeInt(0);
            }
            else {
                final ByteArrayOutputStream fileOut = new ByteArrayOutputStream();
                BufferedInputStream bufferedInputStream;
                try {
                    bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                }
                catch (FileNotFoundException ex) {
                    Log.e("speeddialmanager", "writeIconFromFile(), FileNotFoundException: " + ex);
                    // The zero length is still framed, so the caller receives a well-formed empty
                    // icon.
                    dataOutputStream.writeInt(0);
                    final byte[] byteArray = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.close();
                    dataOutputStream.close();
                    return byteArray;
                }
                try {
                    IoUtils.copy(bufferedInputStream, fileOut);
                }
                finally {
                    AppUtils.closeQuietly(bufferedInputStream);
                }
                final byte[] fileBytes = fileOut.toByteArray();
                dataOutputStream.writeInt(fileBytes.length);
                dataOutputStream.write(fileBytes, 0, fileBytes.length);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            return byteArray;
        }
        catch (IOException ex2) {
            Log.e("speeddialmanager", "constructByteArrayFromInputStream(), Error occurs when construct byte array for bream side handling: " + ex2.getMessage());
            return null;
        }
    }
    
    static void pushThumbnail(final byte[] icon, final String url) {
        // The checks run only when assertions are enabled.
        assert url != null && url.length() > 0;
        assert icon != null && icon.length > 0;
        // Without a live application the icon is dropped; runtime errors from the VM are ignored
        // as well.
        if (Application.instance != null && !Application.instance.isClosed()) {
            try {
                Application.instance.beginCall();
                // Icon bytes are pushed before the url, then entry 10 is dispatched.
                Application.breamVm.apush(Application.breamVm.wrapBytes(icon, 0, icon.length));
                Application.breamVm.apush(Application.breamVm.wrapString(url));
                Application.instance.dispatch(10);
            }
            catch (RuntimeException ex) {}
        }
    }
    
    /**
     * Runs on the single executor thread, so fetches happen one after another in the order
     * requested.
     */
    public final void fetchThumbnail(final String url) {
        this.executor.execute(new ThumbnailFetchTask(this, url));
    }
}
