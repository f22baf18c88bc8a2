/*
 * Static helpers reporting on the installed package, locale, network type and storage, plus the
 * thumbnail and preference values that sharing and registration use. The version name is read once
 * and cached, either eagerly by init or lazily by the first getVersion; network checks reuse
 * AppInfoProvider.getActiveNetwork, and the enabled flag and stored values come from
 * AppInfoProvider and Preferences.
 */
package com.opera.mini.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.opera.mini.Application;
import com.oupeng.mini.classic.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

import unnamed.AppContext;
import unnamed.DeviceInfo;

/**
 * Build, package and network facts of the running app.
 */
public final class OupengUtils {
    private static String version;

    private OupengUtils() {
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Reads the package's version ahead of its first use; runs off the main thread at start-up.
     */
    public static void init(Context context) {
        // Later getVersion calls return this cached value without asking the package manager.
        version = readVersion(context);
    }

    /**
     * The version name of the installed package, or "" when the package manager does not know it.
     */
    public static String getVersion() {
        if (version == null) {
            version = readVersion(AppContext.getContext());
        }
        return version;
    }

    private static String readVersion(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // readVersion never returns null, so once version is set getVersion never reads the
            // package again.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Language and country, for example "zh-CN".
     */
    public static String getLocale() {
        Locale locale = Locale.getDefault();
        // A locale with no country gives a trailing dash, e.g. "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * The package of the store the app was installed from, or null when it was installed another
     * way.
     */
    public static String getInstaller(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /**
     * True when the file at path is an installable package.
     */
    public static boolean isValidApk(Context context, String path) {
        // getPackageArchiveInfo parses the archive; null means it could not be read as a package.
        return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = AppInfoProvider.getActiveNetwork(context);
        // Connected is required, so a Wi-Fi network still connecting gives false, as does an
        // active network of any other type.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = AppInfoProvider.getActiveNetwork(context);
        // Same test for the mobile type; this and isWifiConnected are both false with no active
        // network.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static void startService(Context context, Intent intent) {
        context.startService(intent);
    }

    /**
     * The app icon encoded in the given format, as a share thumbnail.
     */
    public static byte[] compressBitmap(Resources res, Bitmap.CompressFormat format) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.app_icon);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100; PNG ignores the quality value, which matters only for lossy formats such as
        // JPEG.
        bitmap.compress(format, 100, out);
        // The bytes are already in out, so the decoded bitmap can be freed before returning.
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * A path for name in the app's external cache, or in its internal cache when there is no
     * external storage.
     */
    public static String getCachePath(Context context, String name) {
        // null when external storage is not available.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, name).getPath();
    }

    /** True when an installer is on record for the app, as for one installed from a store. */
    public static boolean isInstalled(Context context) {
        return getInstaller(context) != null;
    }

    /** The distribution channel: the campaign the build ships with. */
    public static String getChannel() {
        return DeviceInfo.getCampaign();
    }

    /** The build number, from the installed version. */
    public static String getBuild() {
        return String.valueOf(Application.getBuildInfo().getBuildNumber());
    }

    /** The flag the script set with native -141. */
    public static boolean isEnabled() {
        return AppInfoProvider.enabled;
    }

    /** A value stored in the app's preferences, or null. */
    public static String readValue(Context context, String key) {
        return Preferences.loadString(context, key, null);
    }

    /** Registers the user id for the package, kept with the app's preferences. */
    public static void register(String packageName, String uid) {
        // The key is the package name plus ".uid", e.g. "a.b" stores under "a.b.uid".
        Preferences.saveString(AppContext.getContext(), packageName + ".uid", uid);
    }
}
