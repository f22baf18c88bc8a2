/*
 * Static store of device, app and session facts for the rest of the program. setup has to run with
 * the activity first, since it fills displayMetrics, which FontCache reads, and records the first
 * run time. initialize then reloads persisted statuses from the default shared preferences, where
 * setStatus also writes. The session key, app token and file checksums all go through one MD5
 * helper that hex-encodes and closes its stream, and the network checks share getActiveNetwork
 * with OupengUtils.
 */
package com.opera.mini.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;

import com.opera.mini.AppUtils;
import com.opera.mini.android.crashhandler.CrashExtrasProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unnamed.AppContext;
import unnamed.IoUtils;
import unnamed.SessionStore;

/**
 * What the app knows of its device, screen and network.
 */
public final class AppInfoProvider {
    /** The screen's metrics, read when the main activity is set up. */
    public static DisplayMetrics displayMetrics;

    private static String currentUrl;

    private AppInfoProvider() {
    }

    /**
     * Reads the activity's display metrics and stores the first run time once.
     */
    public static void setup(Context context) {
        // FontCache.screenClass reads widthPixels and heightPixels from this, so setup has to run
        // before the first FontCache.getInstance.
        displayMetrics = context.getResources().getDisplayMetrics();
        AppUtils.densityDpi = displayMetrics.densityDpi;
        SharedPreferences prefs = getPreferences();
        // The contains check keeps the first value, so later runs never overwrite it; the time is
        // stored as decimal milliseconds text, not as a long.
        if (!prefs.contains("firstRunTime")) {
            prefs.edit().putString("firstRunTime", String.valueOf(System.currentTimeMillis()))
                    .commit();
        }
    }

    /** Set by the script (native -141); OupengUtils.isEnabled answers it back (native -137). */
    public static boolean enabled;

    /**
     * Status values by integer key; every read and write locks on this map, and persisted ones are
     * mirrored in preferences under "status_" plus the key.
     */
    private static final SparseIntArray statuses = new SparseIntArray();
    private static String lastError;

    /** Loads the statuses kept across runs (natives -158, -159). */
    public static void initialize() {
        SharedPreferences prefs = getPreferences();
        synchronized (statuses) {
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith("status_")) {
                    // The prefix "status_" is 7 characters long, so "status_12" loads as key 12.
                    statuses.put(Integer.parseInt(key.substring(7)), prefs.getInt(key, 0));
                }
            }
        }
    }

    /** A status value; 0 when never set. */
    public static int getStatus(int key) {
        synchronized (statuses) {
            return statuses.get(key, 0);
        }
    }

    /** Sets a status value; a non-zero persist keeps it across runs. */
    public static void setStatus(int key, int value, int persist) {
        synchronized (statuses) {
            statuses.put(key, value);
        }
        // The map is updated first, so the value is visible at once even when persist is 0; commit
        // writes synchronously.
        if (persist != 0) {
            getPreferences().edit().putInt("status_" + key, value).commit();
        }
    }

    /** The app's id, its package name. */
    public static String getAppId() {
        return AppContext.getContext().getPackageName();
    }

    /** The installed version code, as text. */
    public static String getAppVersion() {
        try {
            Context context = AppContext.getContext();
            return String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package yields "0" rather than null.
            return "0";
        }
    }

    /**
     * Takes up the report the crash catcher left (native -601): its text becomes the last error
     * and the file is removed, so each crash is reported once.
     */
    public static void reportError() {
        File log = new File(AppContext.getContext().getFilesDir(),
                CrashExtrasProvider.getCrashLogFileName());
        if (log.isFile()) {
            try {
                // The whole log is read as UTF-8 text; on a read failure the exception's text
                // becomes the report instead.
                lastError = new String(IoUtils.readBytes(new FileInputStream(log)), "UTF-8");
            } catch (IOException e) {
                lastError = e.toString();
            }
            // Deleted on success and on failure alike, so a log that cannot be read is not taken
            // up again.
            log.delete();
        }
    }

    /** The last error reported, or null (native -600). */
    public static String getLastError() {
        return lastError;
    }

    /** The user id stored when the script registered one (native -608), or the default. */
    public static String getStoredId(String defaultValue) {
        return Preferences.loadString(AppContext.getContext(), "uid", defaultValue);
    }

    /** The install's session id. */
    public static String getSessionId() {
        return SessionStore.getSessionId(AppContext.getContext(), null);
    }

    /** The key of this session: a digest of the session id. */
    public static String getSessionKey() {
        // getBytes uses the platform default charset; the result is 32 hex digits, like every
        // non-null md5 result.
        return md5(new ByteArrayInputStream(getSessionId().getBytes()));
    }

    /** The digest of the app's signing certificate, which names this build of the app. */
    public static String getAppToken() {
        try {
            Context context = AppContext.getContext();
            Signature[] signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is hashed; no signatures gives null, as does an unknown
            // package.
            return signatures == null || signatures.length == 0 ? null
                    : md5(new ByteArrayInputStream(signatures[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
    }

    /**
     * Remembers the URL last opened, for crash reports.
     */
    public static void recordUrl(String url) {
        currentUrl = url;
    }

    /**
     * The URL last opened, or null before any.
     */
    public static String getCurrentUrl() {
        return currentUrl;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * True when a network is up and connected.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True when a network is available, even if it is still connecting.
     */
    public static boolean isReady(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isAvailable();
    }

    /**
     * Shared with OupengUtils; null when the connectivity service or an active network is missing,
     * and every caller treats null as not connected.
     */
    static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The file's MD5 as 32 lower-case hex digits, or null when the file cannot be read.
     */
    public static String computeMd5(File file) {
        try {
            // A missing or unreadable file makes FileInputStream throw FileNotFoundException, an
            // IOException, so the result is null.
            return md5(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    /** The hex MD5 of what the stream holds, which it closes; null when it can't be read. */
    private static String md5(InputStream in) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            // Reads in 8 KB blocks until end of stream, so memory use does not grow with the
            // file's size.
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest.digest()) {
                // High nibble first, each masked to 0-15, so a negative byte such as -1 gives "ff"
                // and 0x0a keeps its zero as "0a"; the 16 digest bytes always make 32 digits.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } finally {
            // Runs on every path, so the stream passed in is closed whether digesting succeeded or
            // not.
            AppUtils.closeQuietly(in);
        }
    }
}
