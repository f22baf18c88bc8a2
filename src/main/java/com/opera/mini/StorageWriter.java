/*
 * A single shared instance holds the record writes of a session in a table keyed "store/name", and
 * flush writes each held copy to Application.fileStore. Both methods lock the instance, so a write
 * made during a flush waits until the flush ends. The Hashtable hands the keys over in no set
 * order.
 */
package com.opera.mini;

import com.opera.mini.android.StorageFlusher;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps the cache records written during a session and stores them in the file store, as
 * "store/name", when flushed.
 */
public final class StorageWriter implements StorageFlusher {
    public static final StorageWriter instance = new StorageWriter();

    private final Hashtable pending = new Hashtable();

    /** Takes a copy of the first length bytes of data; a later write of the same record replaces it. */
    final synchronized void write(String store, String name, byte[] data, int length) throws IOException {
        // The copy lets the caller reuse data at once. A length larger than data throws from
        // arraycopy, and a negative one throws when the array is made.
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        pending.put(store + "/" + name, copy);
    }

    @Override
    public final synchronized void flush() {
        for (Enumeration e = pending.keys(); e.hasMoreElements();) {
            String path = (String) e.nextElement();
            Application.fileStore.writeFile((byte[]) pending.get(path), path);
        }
        // The table is cleared only after every file is written; if writeFile throws, all held
        // records stay for the next flush.
        pending.clear();
    }
}
