/*
 * Names the public Downloads folder on shared storage as the fallback place for downloads. The
 * folder is returned as it is and may not exist yet.
 */
package com.opera.mini.android;

import android.os.Environment;

import java.io.File;

/**
 * Where downloads go when no storage root is usable.
 */
final class StorageLocator {
    private StorageLocator() {
    }

    /** The download folder of the primary storage. */
    static File getDefaultDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }
}
