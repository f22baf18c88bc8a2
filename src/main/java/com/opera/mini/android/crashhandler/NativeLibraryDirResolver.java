/*
 * From API 9, returns the directory recorded in ApplicationInfo.nativeLibraryDir.
 */
package com.opera.mini.android.crashhandler;

final class NativeLibraryDirResolver extends LibraryDirResolver {
    NativeLibraryDirResolver() {
    }

    @Override
    final String getLibraryDir() {
        return CrashExtrasProvider.appContext.getApplicationInfo().nativeLibraryDir;
    }
}
