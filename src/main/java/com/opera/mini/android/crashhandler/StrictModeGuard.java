/*
 * No-op StrictMode guard for API levels below 9. create returns the permissive subclass otherwise,
 * and callers pair relaxPolicy with restorePolicy.
 */
package com.opera.mini.android.crashhandler;

import com.opera.mini.android.OupengUtils;

@SuppressWarnings("all")
class StrictModeGuard {
    StrictModeGuard() {
    }

    static StrictModeGuard create() {
        return (OupengUtils.getSdkVersion() >= 9) ? new PermissiveStrictModeGuard() : new StrictModeGuard();
    }

    void relaxPolicy() {
    }

    void restorePolicy() {
    }
}
