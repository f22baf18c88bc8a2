/*
 * Base class for one type of pushed content, giving each type its own storage on disk and its own
 * settings. Files live under a fixed directory in the app's files dir: "<type>/config.<format>"
 * holds the downloaded config and "<type>/res" holds its resources. Settings share one preferences
 * file, with each key formed from the type label followed by a suffix, and every setter commits
 * synchronously. Subclasses decide how raw config bytes become a ResourceManifest and how they
 * take effect.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public abstract class ContentStore {
    private final File baseDir;
    private final ContentFormat format;
    private final SharedPreferences prefs;
    private final ContentType type;

    public abstract boolean applyContent(byte[] content);

    /**
     * Turns raw config bytes into the resources to fetch and a check interval; XmlContentStore
     * returns null on any parse error.
     */
    public abstract ResourceManifest parseContent(byte[] content);

    protected ContentStore(ContentType type, ContentFormat format) {
        this.type = type;
        this.format = format;
        // Resolved once from AppContext, so AppContext must be ready before any store is
        // constructed.
        this.baseDir = new File(AppContext.getContext().getFilesDir().getAbsolutePath(), "oupeng/pushedcontent");
        this.prefs = AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public final ContentType getType() {
        return this.type;
    }

    /**
     * Returns the bare names of regular files directly inside res; subdirectories are skipped, and
     * a missing directory gives an empty set.
     */
    public final Set<String> listCachedFiles() {
        HashSet<String> files = new HashSet<>();
        File[] listFiles = getResourceDir().isDirectory() ? getResourceDir().listFiles() : new File[0];
        for (File file : listFiles) {
            if (file.isFile()) {
                files.add(file.getName());
            }
        }
        return files;
    }

    /**
     * Resolves a name inside the res directory and rejects any path whose canonical form leaves
     * it; for example, "../config.xml" throws IllegalArgumentException.
     */
    public final File getResourceFile(String resourcePath) {
        File dir = getResourceDir();
        File file = new File(dir, resourcePath);
        if (!isWithin(dir, file)) {
            throw new IllegalArgumentException("Resource path outside resource directory: " + resourcePath);
        }
        return file;
    }

    private static boolean isWithin(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adding the separator stops a sibling such as "res2" from matching "res"; an
            // IOException while canonicalizing counts as outside.
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final File getResourceDir() {
        return new File(getBaseDir(), "res");
    }

    /**
     * Creates the type directory first, then writes the bytes to config.<format>.
     */
    public final void saveContent(byte[] content) throws IOException {
        FileUtils.ensureDirectory(getBaseDir());
        IoUtils.writeToFile(new ByteArrayInputStream(content), getContentFile());
    }

    public final void clearCache() {
        // Removes the whole type directory, including both the config file and res.
        FileUtils.deleteRecursively(getBaseDir());
    }

    public final void setCheckInterval(long interval) {
        Editor prefsEditor = this.prefs.edit();
        // Keys have no separator, so SPEED_DIAL yields "Favoritescheck_interval".
        prefsEditor.putLong(this.type.toString() + PREF_CHECK_INTERVAL, interval);
        prefsEditor.commit();
    }

    public final long getCheckInterval() {
        // The default of 86400 equals the interval a manifest gets when checkInterval is absent
        // (1440 * 60).
        return this.prefs.getLong(this.type.toString() + PREF_CHECK_INTERVAL, 86400);
    }

    public final void setNextCheckTime(long nextCheckTime) {
        Editor prefsEditor = this.prefs.edit();
        prefsEditor.putLong(this.type.toString() + PREF_NEXT_CHECK_TIME, nextCheckTime);
        prefsEditor.commit();
    }

    public final long getNextCheckTime() {
        return this.prefs.getLong(this.type.toString() + PREF_NEXT_CHECK_TIME, 0);
    }

    public final void setLastModified(String lastModified) {
        Editor prefsEditor = this.prefs.edit();
        prefsEditor.putString(this.type.toString() + PREF_LAST_MODIFIED, lastModified);
        prefsEditor.commit();
    }

    public final String getLastModified() {
        return this.prefs.getString(this.type.toString() + PREF_LAST_MODIFIED, null);
    }

    public final void setContentReady(boolean contentReady) {
        Editor prefsEditor = this.prefs.edit();
        prefsEditor.putBoolean(this.type.toString() + PREF_CONTENT_READY, contentReady);
        prefsEditor.commit();
    }

    public final boolean isContentReady() {
        return this.prefs.getBoolean(this.type.toString() + PREF_CONTENT_READY, false);
    }

    public final FileInputStream openContentStream() throws FileNotFoundException {
        return new FileInputStream(getContentFile());
    }

    /**
     * Builds "<host>/<type label>/config.<format>", for example "/Favorites/config.xml" for
     * SPEED_DIAL, and adds the _u parameter only when DeviceInfo.getDefaultId returns a non-empty
     * id.
     */
    public final String buildConfigUrl() {
        Uri.Builder builder = Uri.parse("http://cp.example").buildUpon();
        builder.appendPath(this.type.toString()).appendPath("config." + this.format.toString());
        String userId = DeviceInfo.getDefaultId();
        if (!TextUtils.isEmpty(userId)) {
            builder.appendQueryParameter("_u", userId);
        }
        return builder.build().toString();
    }

    /**
     * Overridable default; ContentSource returns true for two left-screen types.
     */
    public boolean isPreloaded() {
        return false;
    }

    public final File getContentFile() {
        return new File(getBaseDir(), "config." + this.format.toString());
    }

    public final File getBaseDir() {
        return new File(this.baseDir, this.type.toString());
    }

    /**
     * Defaults to 1, the same value resetHandlerVersion writes back.
     */
    public final int getHandlerVersion() {
        return this.prefs.getInt(this.type.toString() + PREF_HANDLER_VERSION, 1);
    }

    public final void resetHandlerVersion() {
        Editor prefsEditor = this.prefs.edit();
        prefsEditor.putInt(this.type.toString() + PREF_HANDLER_VERSION, 1);
        prefsEditor.commit();
    }

    static final String PREF_CHECK_INTERVAL = "check_interval";
    static final String PREF_CONTENT_READY = "content_ready";
    static final String PREF_HANDLER_VERSION = "handler_version";
    static final String PREF_LAST_MODIFIED = "last_modified";
    static final String PREF_NEXT_CHECK_TIME = "next_check_time";
    static final String PREFS_NAME = "oupeng_pushed_content";
}
