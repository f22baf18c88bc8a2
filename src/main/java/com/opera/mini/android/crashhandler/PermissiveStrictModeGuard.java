/*
 * From API 9, lifts all StrictMode thread checks for a report and puts the previous policy back
 * afterwards. savedPolicy is a single static slot, so every relaxPolicy must be paired with
 * restorePolicy without nesting.
 */
package com.opera.mini.android.crashhandler;

import android.os.StrictMode;

final class PermissiveStrictModeGuard extends StrictModeGuard {
    private static StrictMode.ThreadPolicy savedPolicy = null;

    PermissiveStrictModeGuard() {
    }

    @Override
    final void relaxPolicy() {
        savedPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll()
                .build());
    }

    @Override
    final void restorePolicy() {
        StrictMode.setThreadPolicy(savedPolicy);
        savedPolicy = null;
    }
}
