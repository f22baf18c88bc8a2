/*
 * Gathers device, build and browsing facts for a crash report and can serve some of them to other
 * processes. In the process where Android created this provider, onCreate sets initialized, so
 * each read helper answers from in-memory state. In any other process the helper queries this
 * provider through the content resolver by a numeric path, and query answers with a one-column,
 * one-row cursor. getMetadata assembles these values with package, device and library-directory
 * facts into KEY="value" lines. init must run before any method that reads appContext.
 */
package com.opera.mini.android.crashhandler;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.opera.mini.android.OupengUtils;
import com.opera.mini.android.AppInfoProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

@SuppressWarnings("all")
public class CrashExtrasProvider extends ContentProvider {
    /**
     * These are the path numbers of the provider URIs. queryInfo builds URIs from them and
     * onCreate registers the same numbers with the matcher, so the two must agree.
     */
    private static final int ACTIVE_URL_URI_ID = 1;
    private static final int LATEST_URL_URI_ID = 2;
    private static final int LIFECYCLE_STATUS_URI_ID = 3;
    private static final int URL_HISTORY_URI_ID = 4;
    private static final String PROVIDER_URL_PREFIX = "content://com.oupeng.mini.classic.crashhandler";

    private static UriMatcher uriMatcher;
    /**
     * True only in the process where onCreate ran. It is static, so the value is per process, and
     * it decides between local state and a resolver query in every read helper.
     */
    private static boolean initialized = false;

    private static final int MAX_BREADCRUMB_ITEMS = 10;
    /**
     * Newest entry first, capped at MAX_BREADCRUMB_ITEMS by recordUrl.
     */
    private static LinkedList<String> breadcrumbs = new LinkedList<String>();

    /**
     * getUrlHistory walks this in ascending key order.
     */
    private static SparseArray<String> urlsByIndex = new SparseArray<String>();
    /**
     * Set by init. Every package, resolver and library-directory lookup dereferences it, so those
     * calls throw a NullPointerException if init has not run.
     */
    static Context appContext;

    /**
     * Created lazily by getLibraryDir and reused after that.
     */
    private static LibraryDirResolver libraryDirResolver;

    private static String readActiveUrl() {
        // When local state is available, the active URL and the latest URL are the same current
        // URL. Otherwise the owning process supplies the value.
        return initialized ? readCurrentUrl() : queryInfo(ACTIVE_URL_URI_ID);
    }

    /**
     * Builds one KEY="value" line per fact. Values are inserted as they are, so the
     * LIB_DIR_CONTENT listing spans several lines inside its quotes.
     */
    public static String getMetadata() {
        StringBuilder sb = new StringBuilder();
        sb.append("VERSION_NAME=\"" + getVersionName() + "\"\n");
        sb.append("PACKAGE_NAME=\"" + appContext.getPackageName() + "\"\n");
        sb.append("VERSION_CODE=\"" + getVersionCode() + "\"\n");
        sb.append("DEVICE=\"" + Build.DEVICE + "\"\n");
        sb.append("MODEL=\"" + Build.MODEL + "\"\n");
        sb.append("MANUFACTURER=\"" + AppInfoProvider.getManufacturer() + "\"\n");
        sb.append("BRAND=\"" + Build.BRAND + "\"\n");
        sb.append("SDK=\"" + OupengUtils.getSdkVersion() + "\"\n");
        sb.append("ANDROID_VERSION=\"" + Build.VERSION.RELEASE + "\"\n");
        sb.append("MOD_VERSION=\"" + getModVersion() + "\"\n");
        TelephonyManager phoneService = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // -1 means the telephony service is missing; otherwise the value is the TelephonyManager
        // network type constant.
        int networkType = (phoneService == null) ? -1 : phoneService.getNetworkType();

        sb.append("NETWORK_TYPE=\"" + networkType + "\"\n");
        sb.append("LATEST_URL=\"" + stripQuery(readLatestUrl()) + "\"\n");
        sb.append("ACTIVE_URL=\"" + stripQuery(readActiveUrl()) + "\"\n");
        // Joins language and country with a dash, e.g. en-US. An empty country leaves a trailing
        // dash, e.g. en-.
        String locales = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        sb.append("LOCALES=\"" + locales + "\"\n");
        sb.append("LIFECYCLE_STATUS=\"" + getLifecycleStatus() + "\"\n");
        // System.mapLibraryName turns om into the platform file name, e.g. libom.so on Android,
        // inside the resolved library directory.
        sb.append("LIBOM_MD5=\""
                + computeFileMd5(new File(getLibraryDir(), System.mapLibraryName("om")).getPath()) + "\"\n");
        sb.append("LIB_DIR_CONTENT=\"" + runCommand("ls -l " + getLibraryDir()) + "\"\n");
        sb.append("LIB_DIR_FREE_SPACE=\"" + getFreeSpace() + "\"\n");
        return sb.toString();
    }

    /**
     * Maps API levels 3 to 17 to release names. Any other level yields Unknown- followed by the
     * number, e.g. 19 gives Unknown-19.
     */
    public static String getAndroidCodename() {
        String codename;
        switch (OupengUtils.getSdkVersion()) {
            case 3:
                codename = "Cupcake";
                break;
            case 4:
                codename = "Donut";
                break;
            case 5:
            case 6:
            case 7:
                codename = "Eclair";
                break;
            case 8:
                codename = "Froyo";
                break;
            case 9:
            case 10:
                codename = "Gingerbread";
                break;
            case 11:
            case 12:
            case 13:
                codename = "Honeycomb";
                break;
            case 14:
            case 15:
                codename = "Ice-cream";
                break;
            case 16:
            case 17:
                codename = "Jelly-Bean";
                break;
            default:
                codename = "Unknown-" + OupengUtils.getSdkVersion();
        }
        return codename;
    }

    /**
     * The fixed endpoint that HttpCrashLogWriter posts the multipart report to.
     */
    public static String getCrashUploadUrl() {
        return "http://crashreports.example/upload.php";
    }

    /**
     * The file name given to the report's body part. HttpCrashLogWriter opens a new part only when
     * this name changes.
     */
    public static String getCrashLogFileName() {
        return "crashlog.log";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Falls back to 0 when the package manager does not know this package.
     */
    private static int getVersionCode() {
        int versionCode;
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
        return versionCode;
    }

    /**
     * Reads the single value the owning process serves at path type, e.g. type 3 gives the
     * lifecycle status. Returns <unknown> when the resolver gives no cursor, which covers an
     * unmatched path. The value comes from column 0 of the first row.
     */
    private static String queryInfo(int type) {
        String result = "<unknown>";
        ContentResolver resolver = appContext.getContentResolver();
        Uri uri = Uri.parse(PROVIDER_URL_PREFIX + "/" + type);
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            result = cursor.getString(0);
            cursor.close();
        }
        return result;
    }

    /**
     * Streams the file through a DigestInputStream in 16 KiB reads. Every failure comes back as
     * bracketed text instead of an exception, because the result goes straight into the report.
     */
    private static String computeFileMd5(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return "[file not found]";
        } else {
            MessageDigest messageDigest;
            try {
                messageDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                return "[MD5 not found]";
            }
            try {
                DigestInputStream dis = new DigestInputStream(new FileInputStream(file), messageDigest);
                try {
                    byte[] buffer = new byte[16384];
                    while (dis.read(buffer) != -1)
                        ;
                } finally {
                    dis.close();
                }
                // BigInteger drops leading zero hex digits, so the result is left-padded to 32
                // digits. For example, a digest whose first byte is 0x0a gives 31 digits, and one
                // '0' is added.
                String md5sum = new BigInteger(1, messageDigest.digest()).toString(16);
                if (md5sum.length() < 32) {
                    char[] padding = new char[(32 - md5sum.length())];
                    Arrays.fill(padding, '0');
                    md5sum = new String(padding) + md5sum;
                }
                return md5sum;
            } catch (IOException e) {
                return "[exception: " + e.getMessage() + "]";
            }
        }
    }

    /**
     * The public form used for the report's url parameter, with the query string cut.
     */
    public static String getLatestUrl() {
        return stripQuery(readLatestUrl());
    }

    private static String readLatestUrl() {
        return initialized ? readCurrentUrl() : queryInfo(LATEST_URL_URI_ID);
    }

    private static String readCurrentUrl() {
        String url = AppInfoProvider.getCurrentUrl();
        return TextUtils.isEmpty(url) ? "<unknown>" : url;
    }

    /**
     * Multiplies available blocks by block size on the library directory's filesystem, as a long.
     * Returns -1 when StatFs rejects the path.
     */
    private static long getFreeSpace() {
        long bytesAvailable;
        try {
            StatFs stat = new StatFs(getLibraryDir());
            long blocks = stat.getAvailableBlocks();
            bytesAvailable = (stat.getBlockSize() * blocks);
        } catch (IllegalArgumentException e) {
            bytesAvailable = -1L;
        }
        return bytesAvailable;
    }

    /**
     * Joins the breadcrumbs newest first, each followed by <-; e.g. recording a and then b gives
     * b<-a<-.
     */
    private static String getLifecycleStatus() {
        String status;
        if (initialized) {
            StringBuilder sb = new StringBuilder();
            for (String crumb : breadcrumbs) {
                sb.append(crumb);
                sb.append("<-");
            }
            status = sb.toString();
        } else {
            status = queryInfo(LIFECYCLE_STATUS_URI_ID);
        }
        return status;
    }

    /**
     * Scans /system/build.prop for the first line containing ro.modversion= and keeps everything
     * after its first '='. Returns none when no line matches or the file cannot be read.
     */
    private static String getModVersion() {
        String modVersion = "none";
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(
                    "/system/build.prop"));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                } else if (line.contains("ro.modversion=")) {
                    modVersion = line.substring(line.indexOf("=") + 1);
                    break;
                }
            }
            bufferedReader.close();
        } catch (IOException e) {
        }
        return modVersion;
    }

    /**
     * Chooses the resolver for this API level the first time it is called. The resolvers read
     * appContext, so init must already have run.
     */
    public static String getLibraryDir() {
        if (libraryDirResolver == null) {
            libraryDirResolver = LibraryDirResolver.create();
        }
        return libraryDirResolver.getLibraryDir();
    }

    /**
     * Puts each stored URL, with its query cut, on its own line.
     */
    private static String getUrlHistory() {
        String urlHistory;
        if (initialized) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < urlsByIndex.size(); i++) {
                sb.append(stripQuery(urlsByIndex.valueAt(i)));
                sb.append("\n");
            }
            urlHistory = sb.toString();
        } else {
            urlHistory = queryInfo(URL_HISTORY_URI_ID);
        }
        return urlHistory;
    }

    public static String getSupportEmail() {
        return "crashreports@mail.example";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Android calls this when it creates the provider, which makes this process the holder of
     * local state. Recording <unknown> at once means the lifecycle status is never empty here.
     */
    @Override
    public boolean onCreate() {
        initialized = true;
        uriMatcher = new UriMatcher(0);
        uriMatcher.addURI("com.oupeng.mini.classic.crashhandler", "1", ACTIVE_URL_URI_ID);
        uriMatcher.addURI("com.oupeng.mini.classic.crashhandler", "2", LATEST_URL_URI_ID);
        uriMatcher.addURI("com.oupeng.mini.classic.crashhandler", "3", LIFECYCLE_STATUS_URI_ID);
        uriMatcher.addURI("com.oupeng.mini.classic.crashhandler", "4", URL_HISTORY_URI_ID);
        recordUrl("<unknown>");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The column name is never read back: queryInfo reads column 0.
        MatrixCursor reply = new MatrixCursor(new String[] {
            "dummy"
        });
        boolean wasMatched = true;

        switch (uriMatcher.match(uri)) {
            case ACTIVE_URL_URI_ID:
                String currentUrl = readActiveUrl();
                reply.addRow(new String[] {
                    currentUrl
                });
                break;
            case LATEST_URL_URI_ID:
                reply.addRow(new String[] {
                    readLatestUrl()
                });
                break;
            case LIFECYCLE_STATUS_URI_ID:
                reply.addRow(new String[] {
                    getLifecycleStatus()
                });
                break;
            case URL_HISTORY_URI_ID:
                reply.addRow(new String[] {
                    getUrlHistory()
                });
                break;
            default:
                wasMatched = false;
        }
        // An unmatched URI returns null, which queryInfo turns into <unknown>.
        return (wasMatched ? reply : null);
    }

    /**
     * Drops the oldest entry once ten are held, so the list never exceeds MAX_BREADCRUMB_ITEMS.
     * For example, the 11th call removes the first URL recorded.
     */
    public static void recordUrl(String url) {
        if (breadcrumbs.size() == MAX_BREADCRUMB_ITEMS) {
            breadcrumbs.removeLast();
        }
        breadcrumbs.addFirst(url);
    }

    /**
     * Returns <unknown> when the package is not found. writeReportHeader then finds no leading
     * number and uses XX.XX.
     */
    public static String getVersionName() {
        String versionName;
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "<unknown>";
        }
        return versionName;
    }

    /**
     * CrashHandler.init calls this; it must come before any static method here that reads
     * appContext.
     */
    public static void init(Context context) {
        appContext = context;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // Cuts the query string off, keeping the '?' itself.
    private static String stripQuery(String url) {
        // For example, /page?id=1 becomes /page?, and a URL without '?' is returned unchanged.
        int queryOffset = url.indexOf("?");
        if (queryOffset != -1) {
            url = url.substring(0, queryOffset + 1);
        }
        return url;
    }

    /**
     * Runs cmd without a shell, so it is split on whitespace and not interpreted further. Only
     * standard output is read, line by line, and the process is destroyed afterwards. Launch and
     * read errors come back as bracketed text.
     */
    private static String runCommand(String cmd) {
        String commandOutput;
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                commandOutput = sb.toString();
            } finally {
                bufferedReader.close();
                process.destroy();
            }
        } catch (IOException e) {
            commandOutput = "[exception: " + e.getMessage() + "]";
        }
        return commandOutput;
    }
}
