/*
 * Checks that PreferenceStore reads a list stored in a preferences file under the layout that
 * DownloadManager2 writes, and that single values stored under a name and a key come back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
// BrowserApp, the manifest's application, is not in the build yet.
@Config(application = android.app.Application.class)
public class PreferenceStoreTest {
    /**
     * Robolectric's application context, whose shared preferences are fresh for each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsListInTheLayoutItsCallersWrite() {
        // As DownloadManager2.saveDownloadRecord writes: size at name_key, items at name_key_i.
        context.getSharedPreferences("android_downloads_pref", Context.MODE_PRIVATE).edit()
                .putInt("android_downloads_pref_pkg", 2)
                .putString("android_downloads_pref_pkg_0", "http://a/1.apk")
                .putString("android_downloads_pref_pkg_1", "http://a/2.apk").commit();

        // The list is read from the "android_downloads_pref" file: its size is at
        // "android_downloads_pref_pkg" (2 here), and items 0 and 1 come from the keys ending in _0
        // and _1.
        assertEquals(Arrays.asList("http://a/1.apk", "http://a/2.apk"),
                PreferenceStore.readList(context, "android_downloads_pref", "pkg"));
        // No size is stored for "other", so the list comes back empty rather than null.
        assertTrue(PreferenceStore.readList(context, "android_downloads_pref", "other").isEmpty());
    }

    @Test
    public void valuesRoundTripUnderNameAndKey() {
        // Values are stored under a name ("mod") and a key, and are read back with the same pair.
        PreferenceStore.putLong(context, "mod", "version", 7L);
        PreferenceStore.putString(context, "mod", "config", "{}");

        assertEquals(7L, PreferenceStore.getLong(context, "mod", "version", 0L));
        assertEquals("{}", PreferenceStore.getString(context, "mod", "config", ""));
        // Nothing is stored under the name "other", so the default of 5 is returned.
        assertEquals(5L, PreferenceStore.getLong(context, "other", "version", 5L));
    }
}
