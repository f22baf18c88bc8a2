/*
 * Reads a chunk table: after AppUtils.readEntries, it keeps count sizes and builds offsets from
 * count * 6 - 6, adding size - 6 each; count 2, sizes 10, 20 give offsets 6, 10.
 */
package com.opera.mini;

import java.io.DataInputStream;
import java.io.IOException;

public final class ChunkIndex {

    int[] offsets;
    int[] sizes;
    public boolean loaded;

    public final void read(DataInputStream in) throws IOException {
        AppUtils.readEntries(in, in.readShort());
        short count = in.readShort();
        offsets = new int[count];
        sizes = new int[count];
        int o = count * 6 - 6;
        for (int i = 0; i < count; i++) {
            in.readShort();
            sizes[i] = in.readInt();
            offsets[i] = o;
            o += sizes[i] - 6;
        }
        loaded = true;
    }

}
