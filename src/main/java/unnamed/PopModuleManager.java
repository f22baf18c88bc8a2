/*
 * Shows pop-up messages from a JSON module config when an app event occurs. init builds the
 * singleton, which creates the PopModuleConfig, clears its cached resources and loads the
 * persisted enabled flag. Through the ModuleCallback methods, the module system checks for updates
 * while the manager is enabled and then calls onResult. onResult marks the manager active and
 * tries to show the first module matching the "startup" or "receive" event. The message is
 * serialized with its image, handed to Application.breamVm with event 8, and its id is recorded in
 * shared preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.opera.mini.Application;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

public final class PopModuleManager implements ModuleCallback {
    private static PopModuleManager instance = null;
    private static PopModuleConfig store = null;
    /**
     * Stays false until the first onResult, so findDialog returns nothing before module results
     * arrive.
     */
    private static boolean active = false;
    /**
     * All state is static and set by the constructor; appContext and store are null until init
     * runs, so setEnabled and loadEnabled need init first.
     */
    private static Context appContext = null;
    /**
     * In-memory copy of the persisted "enabled" preference, which defaults to true.
     */
    private static boolean enabled = true;

    private PopModuleManager(Context context) {
        appContext = context;
        store = new PopModuleConfig(context, "PopModuleManager",
                "http://cp.example/MessageBox/config.json");
        store.clearResources();
        enabled = loadEnabled();
    }

    public static PopModuleManager getInstance() {
        // Returns null until init has been called.
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new PopModuleManager(context);
        }
    }

    /**
     * Returns the first module whose trigger event equals event, whose start and end times
     * strictly bracket the current time in milliseconds, and whose id is not in the "showeddialog"
     * list from PreferenceStore.readList. Any exception while scanning gives null.
     */
    private static PopMessage findDialog(String event) {
        if (!active) {
            return null;
        }
        if (event == null) {
            return null;
        }
        try {
            Iterator it = store.getModules().iterator();
            while (it.hasNext()) {
                PopMessage module = (PopMessage) it.next();
                if (module.getTrigger().getEvent().equals(event)) {
                    long now = System.currentTimeMillis();
                    if (now > module.getTrigger().getStartTime() && now < module.getTrigger().getEndTime()
                            && !PreferenceStore.readList(
                                    appContext,
                                    store.getName(),
                                    "showeddialog").contains(
                                    module.getId())) {
                        return module;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Encodes the string to UTF-8 bytes and decodes them with the platform default charset; an
     * UnsupportedEncodingException gives an empty string.
     */
    private static String toUtf8(String str) {
        String utf8;
        try {
            utf8 = new String(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            utf8 = "";
        }
        return utf8;
    }

    /**
     * Record layout: type, title and text as writeUTF strings, then a type-specific part, then the
     * image as an int length plus bytes. For "dialog" the type part is each button's name, url and
     * weight (0 for "normal", 1 otherwise); for "floatBar" it is the url. A null message, or an
     * IOException such as a missing image file, gives null.
     */
    private static byte[] serialize(PopMessage message) {
        byte[] result = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        if (message == null) {
            try {
                dataOutputStream.close();
            } catch (IOException e) {
            }
        } else {
            try {
                PopButton button;
                dataOutputStream.writeUTF(toUtf8(message.getType()));
                dataOutputStream.writeUTF(toUtf8(message.getTitle()));
                dataOutputStream.writeUTF(toUtf8(message.getText()));
                if (message.getType().equals("dialog")) {
                    Iterator it = message.getButtons().iterator();
                    while (it.hasNext()) {
                        button = (PopButton) it.next();
                        dataOutputStream.writeUTF(toUtf8(button.getName()));
                        dataOutputStream.writeUTF(toUtf8(button.getUrl()));
                        dataOutputStream.writeInt(button.getWeight().equals("normal") ? 0 : 1);
                    }
                } else if (message.getType().equals("floatBar")) {
                    dataOutputStream.writeUTF(toUtf8(message.getUrl()));
                }
                // The image is appended as a length-prefixed block, or a zero length when absent.
                if (message.getImage() != null
                        && message.getImage().length() > 0) {
                    // Only the part after the last slash names the cached file; for example,
                    // "img/x/b.png" looks up "b.png" in the store's cache.
                    File imageFile = ModuleManager.getCachedFile(
                            store.getName(),
                            message.getImage().substring(
                                    message.getImage().lastIndexOf("/") + 1));
                    BufferedInputStream bufferedInputStream = null;
                    try {
                        bufferedInputStream = new BufferedInputStream(new FileInputStream(imageFile));
                        ByteArrayOutputStream imageOut = new ByteArrayOutputStream();
                        IoUtils.copy(bufferedInputStream, imageOut);
                        byte[] imageBytes = imageOut.toByteArray();
                        dataOutputStream.writeInt(imageBytes.length);
                        dataOutputStream.write(imageBytes, 0, imageBytes.length);
                    } catch (Throwable th) {
                        if (bufferedInputStream != null) {
                            try {
                                bufferedInputStream.close();
                            } catch (Throwable th2) {
                            }
                        }
                        throw th;
                    }
                    try {
                        bufferedInputStream.close();
                    } catch (Throwable th3) {
                    }
                } else {
                    dataOutputStream.writeInt(0);
                }
                result = byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                return null;
            } finally {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns false when the manager is disabled, when no message matches, when the record cannot
     * be built, or when Application.instance is absent or busy.
     */
    private static boolean showDialog(String event) {
        if (!enabled) {
            return false;
        }
        PopMessage message = findDialog(event);
        byte[] dialogData = serialize(message);
        if (dialogData != null) {
            Context context = appContext;
            String moduleTag = store.getName();
            String moduleId = message.getId();
            SharedPreferences settings = context.getSharedPreferences(moduleTag, Context.MODE_PRIVATE);
            Editor editor = settings.edit();
            // Shown ids are kept as a count under "<tag>_showeddialog" plus one key per index.
            // With a count of 2, a new id goes to "<tag>_showeddialog_2" and the count becomes 3.
            // The loop only looks for a duplicate, so the same id is never stored twice.
            int numRecords = settings.getInt(moduleTag + "_showeddialog", 0);
            boolean alreadyShown = false;
            int i = 0;
            while (i < numRecords) {
                if (settings.getString(moduleTag + "_showeddialog_" + i, "")
                        .equals(moduleId)) {
                    alreadyShown = true;
                    break;
                }
                i++;
            }
            if (Application.instance != null && !Application.instance.isBusy()) {
                try {
                    Application.instance.beginCall();
                    Application.breamVm.apush(Application.breamVm.wrapBytes(dialogData, 0, dialogData.length));
                    Application.instance.postEvent(8);
                    // Only a dialog handed to the script counts as shown.
                    if (!alreadyShown) {
                        editor.putString(moduleTag + "_showeddialog_" + numRecords, moduleId);
                        editor.putInt(moduleTag + "_showeddialog", ++numRecords);
                        editor.commit();
                    }
                    return true;
                } catch (RuntimeException e) {
                    return false;
                }
            }
        }
        return false;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
        // Persists the flag in preferences named after the store, so it survives restarts and the
        // constructor reads it back through loadEnabled.
        SharedPreferences prefs = appContext.getSharedPreferences(store.getName(),
                Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putBoolean("enabled", enable);
        editor.commit();
    }

    public static boolean loadEnabled() {
        SharedPreferences prefs = appContext.getSharedPreferences(store.getName(),
                Context.MODE_PRIVATE);
        return prefs.getBoolean("enabled", true);
    }

    @Override
    public final ModuleConfig getModuleConfig() {
        return store;
    }

    @Override
    public final boolean needsCheck() {
        // Disabling the manager also stops update checks.
        return enabled;
    }

    @Override
    public final boolean hasNewVersion() {
        // Delegates to PopModuleConfig.parseConfig, whose result is reported as whether new
        // content exists.
        return store.parseConfig();
    }

    @Override
    public final void onResult(boolean startup) {
        // true maps to the "startup" trigger event and false to "receive".
        String event = startup ? "startup" : "receive";
        active = true;
        showDialog(event);
    }
}
