/*
 * Finds the directory that holds the app's native libraries. create picks the subclass from API 9;
 * this base class uses lib under the app's data directory. Both read
 * CrashExtrasProvider.appContext.
 */
package com.opera.mini.android.crashhandler;

import android.content.pm.ApplicationInfo;

import com.opera.mini.android.OupengUtils;

import java.io.File;

class LibraryDirResolver
{
    static LibraryDirResolver create() {
        return (OupengUtils.getSdkVersion() >= 9) ? new NativeLibraryDirResolver() : new LibraryDirResolver();
    }

    String getLibraryDir() {
        ApplicationInfo appInfo = CrashExtrasProvider.appContext.getApplicationInfo();
        return new File(appInfo.dataDir, "lib").getPath();
    }
}
