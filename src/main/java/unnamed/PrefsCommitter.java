/*
 * Saves preference edits with asynchronous apply on API 9 through 17, and with synchronous commit
 * on any other level.
 */
package unnamed;

import android.content.SharedPreferences;

import com.opera.mini.android.OupengUtils;

public final class PrefsCommitter {

  public static void commit(SharedPreferences.Editor prefsEditor) {
    if (OupengUtils.getSdkVersion() >= 9 &&
        OupengUtils.getSdkVersion() <= 17) {
      PrefsApplier.apply(prefsEditor);
    } else {
      prefsEditor.commit();
    }
  }
}
