/*
 * Wraps Editor.apply, which writes preferences asynchronously, behind a static call.
 */
package unnamed;

import android.content.SharedPreferences;

class PrefsApplier {
  private PrefsApplier() {
  }

  public static void apply(SharedPreferences.Editor editor) {
    editor.apply();
  }
}
