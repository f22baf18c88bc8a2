/*
 * Asks the platform's key map whether the device has a physical Search key; isEnabled is true only
 * then.
 */
package com.opera.mini.android;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * The Search key: a device that has one gets its long press kept from the system's search.
 */
final class SearchKeyHandler {
    private SearchKeyHandler() {
    }

    static boolean isEnabled() {
        return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SEARCH);
    }
}
