/*
 * Chooses and decodes the splash image shown at start-up, and decides how long to show it. The
 * lazily created singleton uses a pushed splash when the stored config enables it, its file
 * exists, and the current time in seconds lies within its window. Otherwise it uses the
 * preinstalled image from assets or its copy in the files directory. Each loader sets
 * recentlyShown, true for 72 hours after an image is first shown, which raises the duration from
 * 1500 to 2000. The registered nested parser turns a pushed XML config into download URLs and
 * stores the choice in preferences that the next construction reads.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.opera.mini.AppUtils;
import com.opera.mini.Application;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class SplashManager {
    
    private static SplashManager instance;
    
    private SplashManager() {
        // push_splash_on is checked first, so the stored path is read only when the flag is set.
        boolean usePushed = getPrefs()
                .getBoolean("push_splash_on", false)
                && new File(getPrefs().getString("push_splash_res_path", null))
                        .exists();
        if (usePushed) {
            // have pushed splash, but check if now is within its time window
            long startTime = getPrefs().getLong("push_splash_start_time", 0L);
            long endTime   = getPrefs().getLong("push_splash_end_time", 0L);
            // Stored times are Unix seconds and both ends are inclusive: with start 1000 and end
            // 2000, a now of 2000 still uses the pushed splash.
            long now       = System.currentTimeMillis() / 1000;
            usePushed      = now >= startTime && now <= endTime;
        }
        // Loading has to come before the next line, because each loader sets recentlyShown.
        Bitmap bitmap = usePushed ? loadPushedSplash() : loadPreinstallSplash();
        long duration = recentlyShown ? 2000L : 1500L;
        splash = new SplashInfo(bitmap, duration);
    }

    /**
     * Synchronized so that concurrent first calls build only one manager; construction reads files
     * and decodes a bitmap on the caller's thread.
     */
    public synchronized static SplashManager getInstance() {
        if (instance == null) {
            instance = new SplashManager();
        }
        return instance;
    }

    /**
     * Registers a parser so pushed splash content can be handled.
     */
    public final void register() {
        // Hands PushedContentManager a parser for the SPLASH_SCREEN content type, bound to this
        // manager.
        PushedContentManager.getInstance().register(new PushSplashParser(this));
    }
    
    /**
     * Private preferences shared by the constructor, both loaders and the parser's saveConfig.
     */
    static SharedPreferences getPrefs() {
        Context context = AppContext.getContext();
        return context.getSharedPreferences("splash_pref", Context.MODE_PRIVATE);
    }
    
    /**
     * Recycles the bitmap unless it is already recycled, then clears the singleton so the next
     * getInstance reloads everything; a SplashInfo taken earlier must no longer be drawn.
     */
    public final void release() {
        if (splash != null) {
            Bitmap bitmap = splash.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            splash = null;
        }
        instance = null;
    }

    /*
     * Configuration file may contain such data:
     * <SplashScreen checkInterval='24' wifiOnly='false' resourcePath='...'>
     *  <Resource fileName='MAC-20100708-splash-626269.zip' startTime="0" endTime="0">
     *  <Resource fileName='MAC-20100708-fire-626276.gif'   startTime="0" endTime="0">
     *  <Resource fileName='MAC-20100708-big_ad-626260.gif' startTime="0" endTime="0">
     * </SplashScreen>
     * startTime and endTime - unixtimestamps
     */
    private final static class PushSplashParser extends XmlContentStore {

        /**
         * Download URLs for the manifest; reset empties it before each parse.
         */
        private Set urls = new HashSet(); // all resource paths
        
        private boolean enabled;   // if splash in active interval
        private String  fileName;  // of splash image
        private long    startTime; // unixtimestamp
        private long    endTime;   // unixtimestamp
        private SplashManager manager;

        public PushSplashParser(SplashManager manager) {
            super(ContentType.SPLASH_SCREEN);
            this.manager = manager;
            reset();
        }

        private void reset() {
            enabled   = false;
            fileName  = null;
            startTime = 0L;
            endTime   = 0L;
            urls.clear();
        }

        /**
         * Parsing also fills enabled, fileName and the two times, which applyContent then saves,
         * so parseContent must run first for the same content.
         */
        @Override
        public ResourceManifest parseContent(byte[] bytes) {
            return parseConfig(new ByteArrayInputStream(bytes));
        }

        @Override
        public boolean applyContent(byte[] bytes) {
            // The bytes are ignored; only the state left by the last parse is stored.
            return saveConfig(enabled, fileName, startTime, endTime);
        }
        
        /**
         * @param enabled    if true, check startTime and endTime
         * @param fileName   pushed splash image file
         */
        private boolean saveConfig(boolean enabled, String fileName,
                long startTime, long endTime) {
            // Null when no file name was chosen; in that case every caller also passes enabled as
            // false.
            String resPath = fileName != null
                ? getResourceFile(fileName).getAbsolutePath()
                : null;
            SharedPreferences.Editor editor
                            = SplashManager.getPrefs().edit();
            editor.putString("push_splash_file_name", fileName);
            editor.putString("push_splash_res_path",  resPath);
            editor.putBoolean("push_splash_on", enabled);
            editor.putLong("push_splash_start_time", startTime);
            editor.putLong("push_splash_end_time", endTime);
            return editor.commit();
        }
        
        /**
         * @return ResourceManifest containing resources for downloading splash,
         *     or null if parsing failed (the pushed splash is then switched off).
         */
        private ResourceManifest parseConfig(InputStream is) {
            boolean ok = false;
            boolean wifiOnly = false;
            // Fallback check interval, in hours, used when checkInterval yields no number.
            long    hours    = 10L;
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance()
                                                           .newPullParser();
                parser.setInput(is, "UTF-8");
                parser.require(XmlPullParser.START_DOCUMENT, null, null);
                parser.next();
                parser.require(XmlPullParser.START_TAG, null, "SplashScreen");
                hours    = IoUtils.parseLongOrDefault(
                            parser.getAttributeValue(null, "checkInterval"),
                            hours);
                // parseBoolean gives false for a missing attribute and true only for "true" in any
                // letter case.
                wifiOnly = Boolean.parseBoolean(
                            parser.getAttributeValue(null, "wifiOnly"));
                String path = parser.getAttributeValue(null, "resourcePath");
                Uri baseUrl = path != null ? Uri.parse(path) : null;
                // A config without resourcePath fails, and so does one whose Resource parsing
                // throws.
                ok = baseUrl != null && parseResources(parser, baseUrl);
            } catch (Exception ex) {
                Log.e("splashmanager", "Failed to parsePushedContentCfgFile."
                                       + ex.getMessage());
            }
            // On failure the pushed splash is switched off in preferences, and null is returned
            // whatever the save reports. On success the interval is 60 times the hours, e.g. 24
            // gives 1440.
            return ! ok
                ? saveConfig(false, null, 0L, 0L) != false ? null : null
                : new ResourceManifest(urls, 60L * hours, wifiOnly);
        }

        /**
         * Parse body of Splash configuration (one of Resource entities).
         * @param tokens
         * @param baseUrl
         * @return false if error to stop processing, true if parsed with no errors
         */
        private boolean parseResources(XmlPullParser tokens, Uri baseUrl) {
            // reset discards values from an earlier parse. Start tags other than Resource (matched
            // ignoring case) are skipped, as are Resource tags with no fileName. The first
            // Resource that has a fileName ends the walk with true, so later ones are never read.
            boolean result = false;
            try {
                reset();
                while (tokens.next() != XmlPullParser.END_DOCUMENT) {
                    if (tokens.getEventType() != XmlPullParser.START_TAG ||
                         ! "Resource".equalsIgnoreCase(tokens.getName()))
                        continue;
                    String fileName = tokens.getAttributeValue(null, "fileName");
                    if (TextUtils.isEmpty(fileName)) {
                        continue;
                    }
                    startTime = IoUtils.parseLongOrDefault(
                                tokens.getAttributeValue(null, "startTime"), 0L);
                    endTime   = IoUtils.parseLongOrDefault(
                                tokens.getAttributeValue(null, "endTime"), 0L);
                    // Both times must be nonzero and start must come before end: a start of 0, or
                    // start 200 with end 100, leaves the splash disabled, and the method still
                    // returns true with no URLs.
                    enabled   = (startTime != 0L) && (endTime != 0L)
                                             && (startTime < endTime);
                    if (enabled) {
                        this.fileName = fileName;
                        int productNumber = Application.getBuildInfo().getProductNumber();
                        int buildNum      = Application.getBuildInfo().getBuildNumber();
                        // The URL is base/product/build/fileName; e.g. product 12, build 345 and
                        // a.gif give base/12/345/a.gif.
                        Uri url = Uri.withAppendedPath(baseUrl, Integer.toString(productNumber));
                        url = Uri.withAppendedPath(url, Integer.toString(buildNum));
                        url = Uri.withAppendedPath(url, fileName);
                        urls.add(url.toString());
                    }
                    return true;
                }
                // Reached only when no Resource has a fileName, so nothing is enabled.
                result = true;
            } catch (Exception ex) {
                Log.e("splashmanager", "Failed to parse splash body" + ex.getMessage());
            }
            return result;
        }

    }

    public final SplashInfo getSplash() {
        return splash;
    }
    
    private Bitmap loadPushedSplash() {
        Bitmap result = null;
        // compare new and old splash names
        String lastSplashName = getPrefs().getString(
                                          "push_splash_last_file_name", null);
        String curSplashName = getPrefs().getString("push_splash_file_name", "");
        // A file name not seen before restarts the 72-hour window from now. The first pushed
        // splash also counts as new, because a missing last name reads as null while the current
        // name defaults to empty.
        if (! TextUtils.equals(lastSplashName, curSplashName)) { 
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putLong("push_splash_first_show_time",
                    System.currentTimeMillis());
            editor.putString("push_splash_last_file_name", curSplashName);
            PrefsCommitter.commit(editor);
            recentlyShown = true;
        } else {
            long firstShow = getPrefs().getLong(
                        "push_splash_first_show_time", 0L);
            // 72 hours is 259,200,000 ms; first-show times are stored in milliseconds, unlike the
            // push window's seconds.
            recentlyShown = (System.currentTimeMillis() - firstShow)
                                                  < 72L * 60L * 60L * 1000L;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeFile returns null rather than throwing when the file can't be decoded, so the
            // fallback below runs only when an exception occurs.
            result = BitmapFactory.decodeFile(
                    getPrefs().getString("push_splash_res_path", null), options);
        } catch (Exception ex) {
            Log.e("splashmanager", "Failed to get pushed splash.\n" + ex.getMessage());
            result = loadPreinstallSplash();
        }
        return result;
    }

    private Bitmap loadPreinstallSplash() {
        Bitmap result = null;
        File version = new File(AppContext.getContext().getFilesDir().getAbsolutePath(),
                "preinstall/splash/version");
        // Compares the version of the cached copy in the files directory with the version bundled
        // in assets. A failed asset read leaves newVersion null, and any difference, including a
        // null on one side, counts as a new version.
        String curVersion = FileUtils.readString(version, Charset.defaultCharset());
        String newVersion;
        try {
            newVersion = IoUtils.readString(AppContext.getContext().getAssets().open(
                    "preinstall/splash/version"), Charset.defaultCharset());
        } catch (IOException ex) {
            Log.e("splashmanager", "Failed to open preinstall splash version.\n" + ex);
            newVersion = null;
        }
        boolean newVerHasArrived = ! TextUtils.equals(curVersion, newVersion);
        InputStream is = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            File splash = new File(AppContext.getContext().getFilesDir().getAbsolutePath(),
                    "preinstall/splash/splash_bg");
            // The cached copy is used only when it exists and the versions match; the stored
            // first-show time is kept, so recentlyShown lapses 72 hours after it.
            if (splash.exists() && ! newVerHasArrived) {
                is = new FileInputStream(splash);
                result = BitmapFactory.decodeStream(is, null, options);
                // get show time
                long firstShow = getPrefs().getLong(
                        "preinstall_splash_first_show_time", 0L);
                recentlyShown = (System.currentTimeMillis() - firstShow)
                                                      < 72L * 60L * 60L * 1000L;
            } else {
                is = AppContext.getContext().getAssets().open(
                        "preinstall/splash/splash_bg");
                result = BitmapFactory.decodeStream(is, null, options);
                // The version file is written before the copy finishes. If the copy fails, the
                // file is missing next time, so this branch runs again and restarts the 72-hour
                // window.
                FileUtils.ensureDirectory(version.getParentFile());
                FileUtils.writeString(newVersion, version, Charset.defaultCharset());
                SharedPreferences.Editor editor = getPrefs().edit();
                editor.putLong("preinstall_splash_first_show_time",
                               System.currentTimeMillis());
                PrefsCommitter.commit(editor);
                recentlyShown = true;
                // Copies the asset on another thread, so this call does not wait for the file
                // write.
                new PreinstallSaveThread().start();
            }
        } catch (Exception ex) {
            // Failures are only logged; a bitmap decoded before the failure is still returned, and
            // otherwise the result is null.
            Log.e("splashmanager", "Failed to get preinstall splash.\n" + ex.getMessage());
        } finally {
            AppUtils.closeQuietly(is);
        }
        return result;
    }
    
    private SplashInfo splash;
    /**
     * Written by whichever loader ran, and read once by the constructor to pick the duration.
     */
    private boolean    recentlyShown;

    /**
     * Copies the bundled splash_bg asset into the files directory, creating the folder first;
     * errors are only logged.
     */
    private static class PreinstallSaveThread extends Thread {
        public final void run() {
            InputStream is = null;
            try {
                File splash = new File(AppContext.getContext().getFilesDir().getAbsolutePath(),
                        "preinstall/splash/splash_bg");
                is = AppContext.getContext().getAssets().open(
                    "preinstall/splash/splash_bg");
                FileUtils.ensureDirectory(splash.getParentFile());
                IoUtils.writeToFile(is, splash);
            } catch (Exception ex) {
                Log.e("splashmanager", "Fialed to save preinstall splash.\n"
                                   + ex.getMessage());
            } finally {
                AppUtils.closeQuietly(is);
            }
        }

    }
    
    
}
