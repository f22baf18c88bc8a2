/*
 * Reads and writes typed values in a private shared-preferences file, prefixing every key with the
 * file's name. Each put commits synchronously, so the value is stored before the call returns and
 * a following get sees it. readList expects a list's size and items to have been written under the
 * key scheme the class comment gives.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Values kept in the shared-preferences file called name, each under the key name + "_" + key.
 * A list under that key keeps its size at name_key and its items at name_key_0, name_key_1, ...
 */
public final class PreferenceStore {
    /**
     * Private constructor: the class is used only through its static helpers.
     */
    private PreferenceStore() {
    }

    private static SharedPreferences open(Context context, String name) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String name, String key, String defaultValue) {
        return open(context, name).getString(name + "_" + key, defaultValue);
    }

    public static long getLong(Context context, String name, String key, long defaultValue) {
        return open(context, name).getLong(name + "_" + key, defaultValue);
    }

    public static void putString(Context context, String name, String key, String value) {
        open(context, name).edit().putString(name + "_" + key, value).commit();
    }

    public static void putLong(Context context, String name, String key, long value) {
        open(context, name).edit().putLong(name + "_" + key, value).commit();
    }

    /**
     * Returns the stored items in index order; a list never stored gives an empty list. An item
     * missing below the stored size is read as "".
     */
    public static ArrayList readList(Context context, String name, String key) {
        SharedPreferences prefs = open(context, name);
        String prefix = name + "_" + key;
        // A missing count reads as 0 and gives an empty list; with name "n", key "k" and a stored
        // size of 2, items come from n_k_0 and n_k_1.
        int size = prefs.getInt(prefix, 0);
        ArrayList list = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            list.add(prefs.getString(prefix + "_" + i, ""));
        }
        return list;
    }
}
