/*
 * Collects device, SIM, network and build facts for the client, mostly as strings where the
 * sentinel "NONE" (see isNone) marks a value that could not be read. Several getters cache their
 * first answer in static fields, and initialize calls them in turn to fill those caches early. The
 * telephony-backed getters need a Context whose telephony service can be reached. Some getters
 * swallow failures and return a default, while others, such as getSubscriberId and getSimSerial,
 * let exceptions reach the caller. getCarrierInfo builds on the cached SIM serial, and getCpuAbi
 * builds on getCpuArchVersion, which parses /proc/cpuinfo.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.SparseArray;

import com.opera.mini.AppUtils;
import com.opera.mini.android.AppInfoProvider;
import com.opera.mini.android.Api4Utils;
import com.opera.mini.android.Api9Utils;
import com.opera.mini.android.OupengUtils;
import com.opera.mini.android.TelephonyHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceInfo {
  /**
   * This and the other String caches below stay null until their getter first runs. After that the
   * stored value, including "NONE", is returned without asking the system again.
   */
  private static String pingCid;

  private static String campaign;

  private static String simSerial;

  private static String cpuArch; // Architecture, no ABI.

  /**
   * -1 means /proc/cpuinfo has not been read yet. 0 means it was read but no architecture number
   * was found, which getCpuAbi treats as plain "arm".
   */
  private static int cpuArchVersion = -1;

  private static String deviceId;

  private static String androidId;

  private static String subscriberId;

  /**
   * Warms the caches. getSubscriberId has no exception guard, so if it throws, the SIM serial and
   * Android ID are not prefetched.
   */
  public static void initialize(Context ctx) {
    // Precalculate values
    getCampaign();
    getPingCid();
    getDeviceId(ctx);
    getSubscriberId(ctx);
    getSimSerial(ctx);
    getAndroidId(ctx);
  }

  private static TelephonyManager getTelephonyManager(Context ctx) {
    return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
  }

  public static String getOsName() {
    final StringBuilder sb = new StringBuilder("Android");
    // Release "4.4" gives "Android_4.4".
    sb.append('_').append(Build.VERSION.RELEASE);
    return sb.toString();
  }

  public static String getDefaultId() {
    return AppUtils.getClientId("0");
  }

  public static String getPingCid() {
    if (pingCid == null)
      pingCid = orNone(PropertyReader.get("Ping-CID"));
    return pingCid;
  }

  public static String getCampaign() {
    if (campaign == null) {
      String camp = PropertyReader.get("OM-Campaign");
      // An empty property falls back to the built-in campaign name, and either result is cached.
      campaign = TextUtils.isEmpty(camp) ? "examplebrand" : camp;
    }
    return campaign;
  }

  public static String getVersionName() {
    return "examplebrand_7_8u18";
  }

  public static String getModel() {
    return Build.MODEL;
  }

  public static String getBrand() {
    return Build.BRAND;
  }

  public static int getApiLevel() {
    return OupengUtils.getSdkVersion();
  }

  /**
   * Callers use this to test for the sentinel that many getters here return for an unreadable
   * value. The check is case-sensitive and returns false for null.
   */
  public static boolean isNone(final String value) {
    return "NONE".equals(value);
  }

  public static String getDeviceId(Context ctx) {
    if (deviceId == null) {
      String id = null;
      try {
        // Any Throwable, such as a SecurityException when phone-state permission is missing, is
        // swallowed and treated like an empty id.
        id = getTelephonyManager(ctx).getDeviceId();
      } catch (Throwable th) {
      }
      if (TextUtils.isEmpty(id)) {
        // On API 9 and later an empty telephony id is replaced by Api9Utils.getFallbackId. If that
        // is also empty, the sentinel is used.
        if (OupengUtils.getSdkVersion() >= 9) {
          id = Api9Utils.getFallbackId();
        }
        if (TextUtils.isEmpty(id)) {
          id = "NONE";
        }
      }
      // The result is cached even when it is "NONE", so it stays the same for the life of the
      // process.
      deviceId = id;
    }
    return deviceId;
  }

  public static String getSubscriberId(Context ctx) {
    if (subscriberId == null) {
      // Unlike getDeviceId, exceptions from this telephony call propagate to the caller.
      String s = getTelephonyManager(ctx).getSubscriberId();
      subscriberId = TextUtils.isEmpty(s) ? "NONE" : s;
    }
    return subscriberId;
  }

  public static String getMacAddress(final Context ctx) {
    String id = "NONE";
    final WifiManager manager =
        (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    // A missing manager, connection info or address leaves "NONE". Nothing is cached, so each call
    // reads the current value.
    if (manager != null && manager.getConnectionInfo() != null
        && manager.getConnectionInfo().getMacAddress() != null) {
      id = manager.getConnectionInfo().getMacAddress();
    }
    return id;
  }

  public static String getStoredId() {
    return AppInfoProvider.getStoredId("NONE");
  }

  public static String generateUuid() {
    // A random UUID string has 36 characters including four hyphens. Removing the hyphens leaves
    // 32 hex digits.
    return java.util.UUID.randomUUID().toString().replaceAll("-", "");
  }

  public static String getAndroidId(Context ctx) {
    if (androidId == null) {
      // The sentinel is stored before the reflection check. If the ANDROID_ID field is missing,
      // "NONE" is cached and later calls return it directly.
      androidId = "NONE";
      try {
        if (Settings.Secure.class.getDeclaredField("ANDROID_ID") == null)
          return androidId;
      } catch (NoSuchFieldException e) {
        return androidId;
      }
      androidId = readAndroidId(ctx);
    }
    return androidId;
  }

  private static String readAndroidId(Context ctx) {
    String id = "NONE";
    try {
      // Any Throwable from the content resolver leaves "NONE", and an empty setting also maps to
      // "NONE".
      id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (TextUtils.isEmpty(id))
        id = "NONE";
    } catch (final Throwable t) {
    }
    return id;
  }

  public static int getScreenWidth(final Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }

  public static int getScreenHeight(final Context context) {
    return context.getResources().getDisplayMetrics().heightPixels;
  }

  public static String getSessionId() {
    return AppInfoProvider.getSessionId();
  }

  public static String getSessionKey() {
    return AppInfoProvider.getSessionKey();
  }

  public static String getCellId(Context ctx) {
    // Both getters return "0" when there is neither a GSM location nor cell info from the helper.
    return readCellValue(ctx, true);
  }

  public static String getLac(Context ctx) {
    return readCellValue(ctx, false);
  }

  public static String getNetworkOperatorInfo(Context ctx) {
    String info = null;
    // Below API 5 no lookup is made, so the result is "NONE".
    if (OupengUtils.getSdkVersion() >= 5) {
      info = TelephonyHelper.getNetworkCode(
          (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
    }
    return orNone(info);
  }

  private static String readCellValue(Context ctx, boolean cid) {
    String value = "0";
    TelephonyManager tel = getTelephonyManager(ctx);
    final CellLocation cellLocation = tel.getCellLocation();
    // A GSM location gives the numeric cid or lac as text, so cid 12345 becomes "12345".
    // Otherwise, on API 5 and later, the TelephonyHelper values are used if it reports cell info.
    if (cellLocation instanceof GsmCellLocation) {
      final GsmCellLocation gloc = (GsmCellLocation) cellLocation;
      value = "" + (cid ? gloc.getCid() : gloc.getLac());
    } else if (OupengUtils.getSdkVersion() >= 5 &&
        TelephonyHelper.hasCellInfo(tel)) {
      value = cid ? TelephonyHelper.getCellId(tel) :
          TelephonyHelper.getNetworkCode(tel);
    }
    return value;
  }

  public static String getVersionNumber() {
    return "7.8.40384";
  }

  public static synchronized String getCpuAbi() {
    // The method is synchronized so concurrent first calls compute and store the value once.
    if (cpuArch != null) {
      return cpuArch;
    }

    String arch = "NONE";
    try {
      if (OupengUtils.getSdkVersion() >= 4) {
        // Lower-casing lets the substring checks match any casing. For example, "armeabi-v7a"
        // contains "arm" and becomes "armv7" when /proc/cpuinfo reports architecture 7.
        String abi = Api4Utils.getAbi().toLowerCase();
        if (abi.contains("arm")) {
          arch = "arm";
          int version = getCpuArchVersion();
          // A version of 0 means no number was found, so the plain "arm" is kept.
          if (version != 0) {
            arch = "armv" + Integer.toString(version);
          }
        } else if (abi.contains("mips")) {
          arch = "mips";
        } else if (abi.contains("x86")) {
          arch = "x86";
        }
      }
    } catch (Exception e) {
    }
    // After an exception, whatever arch was set so far is still cached, so the ABI is examined at
    // most once.
    cpuArch = arch;
    return cpuArch;
  }

  private static synchronized int getCpuArchVersion() {
    if (cpuArchVersion >= 0) {
      return cpuArchVersion;
    }
    int version = 0;
    try {
      // Only the first matching line, for example "CPU architecture: 7", counts. The match ignores
      // case and later lines are not read.
      Pattern pattern = Pattern.compile("CPU architecture:\\s*(\\d+)",
          Pattern.CASE_INSENSITIVE);
      File file = new File("/proc/cpuinfo");
      BufferedReader reader = new BufferedReader(new FileReader(file));
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          Matcher matcher = pattern.matcher(line);
          if (matcher.find()) {
            // A number too large for an int throws NumberFormatException, which is caught below
            // and leaves 0.
            version = Integer.parseInt(matcher.group(1));
            break;
          }
        }
      } finally {
        reader.close();
      }
    } catch (Exception e) {
    }
    // A failed read is also cached as 0, so /proc/cpuinfo is read at most once per process.
    cpuArchVersion = version;
    return cpuArchVersion;
  }

  private static String orNone(String value) {
    // Maps null or "" to the sentinel and returns any other string unchanged.
    return TextUtils.isEmpty(value) ? "NONE" : value;
  }

  public static String getSubscriberInfo(Context ctx) {
    String info = null;
    // This uses the same fallback id as getDeviceId, not the telephony subscriber id. Below API 9
    // the result is "NONE".
    if (OupengUtils.getSdkVersion() >= 9) {
      info = Api9Utils.getFallbackId();
    }
    return orNone(info);
  }

  public static String getAppToken() {
    String token = AppInfoProvider.getAppToken();
    return orNone(token);
  }

  public static String getNetworkType(Context ctx) {
    String typeName = null;
    ConnectivityManager cm = (ConnectivityManager)
        ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network the method returns null rather than "Unknown".
    NetworkInfo ni = cm.getActiveNetworkInfo();
    if (ni != null) {
      switch (ni.getType()) {
        case ConnectivityManager.TYPE_MOBILE:
          typeName = "Mobile";
          break;
        case ConnectivityManager.TYPE_MOBILE_DUN:
          typeName = "Mobile-DUN";
          break;
        case ConnectivityManager.TYPE_MOBILE_HIPRI:
          typeName = "Mobile-HIPRI";
          break;
        case ConnectivityManager.TYPE_MOBILE_MMS:
          typeName = "Mobile-MMS";
          break;
        case ConnectivityManager.TYPE_MOBILE_SUPL:
          typeName = "Mobile-SUPL";
          break;
        case ConnectivityManager.TYPE_WIFI:
          typeName = "WIFI";
          break;
        case ConnectivityManager.TYPE_WIMAX:
          typeName = "WiMAX";
          break;
        // Any other type is "Unknown".
        case ConnectivityManager.TYPE_BLUETOOTH:
          typeName = "Bluetooth";
          break;
        case ConnectivityManager.TYPE_ETHERNET:
          typeName = "Ethernet";
          break;
        default:
          typeName = "Unknown";
      }
    }
    return typeName;
  }

  public static String getSimSerial(Context ctx) {
    if (simSerial == null) {
      // There is no exception guard here. A null serial is not cached, so each later call queries
      // the TelephonyManager again until it returns a value.
      simSerial = getTelephonyManager(ctx).getSimSerialNumber();
    }
    return simSerial;
  }

  /**
   * Returns a two-element array holding the operator name and area code. Both stay "" when the
   * serial is absent, too short or has another prefix, or when decoding throws.
   */
  public static String[] getCarrierInfo(Context ctx) {
    String operator = "";
    String area = "";

    try {
      String simserial = getSimSerial(ctx);

      // Only serials starting with 8986 are decoded: digits 4-6 give the operator
      if (simserial == null || simserial.length() < 6 ||
          !simserial.startsWith("8986")) {
        return new String[]{operator, area};
      }

      // Characters 4 and 5 pick the operator, so "07" selects index 7, the last entry. A value
      // outside 0..7 falls to slot 4, which is empty, so no area is decoded.
      String op = simserial.substring(4, 6);
      String[] operators =
          new String[]{"CMCC", "UNICOM", "CMCC", "TELECOM", "", "TELECOM",
              "UNICOM", "CMCC"};
      int index = IoUtils.parseIntOrDefault(op, 4);
      operator = operators[(index < 0 || index >= operators.length) ? 4 : index];

      if ("CMCC".equals(operator)) {
        if (simserial.length() >= 10) {
          // For the name at indexes 0, 2 and 7, characters 8 and 9 index the 32-entry area array
          // directly. For example, "03" picks the fourth entry, and anything outside 0..31 maps to
          // "" at index 0.
          String ar = simserial.substring(8, 10);
          String[] areas =
              new String[]{"", "BJ", "TJ", "HE", "SX", "NM", "LN", "JL", "HL",
                  "SH", "JS", "ZJ", "AH", "FJ", "JX", "SD", "HA", "HB",
                  "HN", "GD", "GX", "HI", "SC", "GZ", "YN", "XZ",
                  "SN", "GS", "QH", "NX", "XJ", "CQ"};
          index = IoUtils.parseIntOrDefault(ar, 0);
          area = areas[(index < 0 || index >= areas.length) ? 0 : index];
        }
      } else if ("UNICOM".equals(operator)) {
        if (simserial.length() >= 11) {
          // For the name at indexes 1 and 6, characters 9 and 10 are a sparse code. A code with no
          // entry, such as 12, falls back to key 0 and gives "". The remaining name gets no area.
          String ar = simserial.substring(9, 11);
          SparseArray<String> areas = new SparseArray<String>(98);
          areas.put(0, "");
          areas.put(10, "NM");
          areas.put(11, "BJ");
          areas.put(13, "TJ");
          areas.put(17, "SD");
          areas.put(18, "HE");
          areas.put(19, "SX");
          areas.put(30, "AH");
          areas.put(31, "SH");
          areas.put(34, "JS");
          areas.put(36, "ZJ");
          areas.put(38, "FJ");
          areas.put(50, "HI");
          areas.put(51, "GD");
          areas.put(59, "GX");
          areas.put(70, "QH");
          areas.put(71, "HB");
          areas.put(74, "HN");
          areas.put(75, "JX");
          areas.put(76, "HA");
          areas.put(79, "XZ");
          areas.put(81, "SC");
          areas.put(83, "CQ");
          areas.put(84, "SN");
          areas.put(85, "GZ");
          areas.put(86, "YN");
          areas.put(87, "GS");
          areas.put(88, "NX");
          areas.put(89, "XJ");
          areas.put(90, "JL");
          areas.put(91, "LN");
          areas.put(97, "HL");
          index = IoUtils.parseIntOrDefault(ar, 0);
          area = areas.get(areas.get(index) == null ? 0 : index);
        }
      }
    } catch (final Exception e) {
    }

    return new String[]{operator, area};
  }


  /**
   * Asks which activities can view the URL and returns "package/activity" for the listed browser
   * activity name if one matches. Otherwise it returns the result for the listed package, or null
   * when neither appears. If several entries match, the last one in the list wins.
   */
  public static String getBrowserComponent(Context ctx, String url) {
    String browserComponent = null;
    String chromeComponent = null;
    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    List<ResolveInfo> list =
        ctx.getPackageManager().queryIntentActivities(intent,
            PackageManager.MATCH_DEFAULT_ONLY);
    for (ResolveInfo resolveInfo : list) {
      if ("com.android.browser.BrowserActivity".equals(resolveInfo.activityInfo.name) &&
          null != resolveInfo.activityInfo.packageName) {
        browserComponent = resolveInfo.activityInfo.packageName +
            '/' + resolveInfo.activityInfo.name;
      }
      if ("com.android.chrome".equals(resolveInfo.activityInfo.packageName) &&
          null != resolveInfo.activityInfo.name) {
        chromeComponent = resolveInfo.activityInfo.packageName +
            '/' + resolveInfo.activityInfo.name;
      }
    }
    if (null != browserComponent) {
      return browserComponent;
    } else {
      return chromeComponent;
    }
  }

}
