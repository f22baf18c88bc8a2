/*
 * Runs FileStore and FileSystem on a launched activity under Robolectric. Records written through
 * the store must come back by name from the app's private files. Directory listings must report
 * names and type codes in a set order. A connection can write a file whose size the store then
 * reports. The single external storage root must yield a Download folder. start() mounts external
 * storage before any test touches the roots.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import com.opera.mini.Application;
import com.opera.mini.FileConnection;
import com.opera.mini.FileListing;
import com.opera.mini.FileRoot;
import com.opera.mini.FileStore;
import com.opera.mini.FileSystem;

/** Job 32: the file store the platform hands out, on the running activity. */
@RunWith(RobolectricTestRunner.class)
public class FileStoreTest {
    private MainActivity main;
    private FileSystem files;
    private FileStore store;

    @Before
    public void start() throws Exception {
        // Launching first fills the static Application.platform and Application.fileStore read
        // below.
        main = AppLauncher.launch().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The platform's settings object is also the FileSystem used for listings and roots.
        files = (FileSystem) Application.platform.getSettings();
        store = Application.fileStore;
    }

    @Test
    public void recordsAreKeptInAppPrivateFiles() throws Exception {
        // a record of store 3, kind 12, written under its store's folder name
        assertEquals(0, store.writeFile("hello".getBytes("UTF-8"), "cache3/r3_12"));
        // The record is read back by its name alone, without the folder it was written under.
        assertArrayEquals("hello".getBytes("UTF-8"), store.readFile("r3_12"));
        assertArrayEquals(new int[] {12, 3}, store.getStorageSizes());
        assertNull(store.readFile("r4_1"));
        // a file without the records' marker is no record
        try (OutputStream out = main.openFileOutput("r5_1", 0)) {
            out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        }
        // Eight bytes written straight to a private file lack the marker, so readFile refuses them
        // just as it refuses the absent r4_1.
        assertNull(store.readFile("r5_1"));
        assertEquals(main.getFilesDir().getAbsolutePath(), store.getRootPath());
    }

    @Test
    public void directoriesAndRootsAreListed() throws Exception {
        File dir = new File(main.getFilesDir(), "docs");
        new File(dir, "sub").mkdirs();
        for (String name : new String[] {"b.txt", "A.txt", "c.png"}) {
            new FileOutputStream(new File(dir, name)).close();
        }
        String url = "file://" + dir.getAbsolutePath();
        // Directories come first with a trailing slash and type 7, then files with type 3 in name
        // order.
        assertEquals(Arrays.asList("sub/:7", "A.txt:3", "b.txt:3", "c.png:3"), names(new FileListing(files, url, null)));
        // The pattern keeps only matching files and drops the directory; a trailing slash on the
        // URL changes nothing.
        assertEquals(Arrays.asList("A.txt:3", "b.txt:3"), names(new FileListing(files, url + "/", "*.txt")));
        assertEquals(new ArrayList<String>(), names(new FileListing(files, url + "/missing", null)));
        // A missing path and a path naming a file both list as empty instead of failing.
        assertEquals(new ArrayList<String>(), names(new FileListing(files, url + "/b.txt", null)));

        // a file written and read back through a connection
        FileConnection file = store.openConnection(url + "/new.bin", true, 2);
        try (OutputStream out = file.openOutputStream(0)) {
            out.write(new byte[] {9, 8, 7});
        }
        file.close();
        assertEquals(3, store.getFileSize(url + "/new.bin"));
        assertTrue(store.exists("file:" + dir + "/new.bin"));

        // the roots: the primary storage, where downloads go into its Download folder
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        FileRoot[] roots = files.getFileRoots();
        assertEquals(1, roots.length);
        assertEquals("file://" + primary, roots[0].getPath());
        assertEquals(Arrays.asList(roots[0].getName() + ":7"), names(new FileListing(files, "file:///", null)));
        // The shadow storage directory may not exist yet; creating it lets canRead and canWrite
        // hold.
        new File(primary).mkdirs();
        assertTrue(roots[0].canRead() && roots[0].canWrite());
        // With a root the folder is Download under it and is created by the call; with null the
        // lowercase download path is returned.
        assertEquals(primary + "/Download", store.getDownloadPath(roots[0]));
        assertTrue(new File(primary, "Download").isDirectory());
        assertEquals(primary + "/download", store.getDownloadPath(null));
    }

    private static List<String> names(FileListing listing) {
        List<String> names = new ArrayList<>();
        // Drains the listing until next returns null; each entry holds its type code at index 1
        // and its name at index 2.
        for (Object[] entry; (entry = listing.next()) != null;) {
            names.add(entry[2] + ":" + entry[1]);
        }
        return names;
    }
}
