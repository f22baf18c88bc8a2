/*
 * Decodes a type-4 record: one set of attributes shared by a delta-coded list of ids, which
 * RecordReader expands into one AttributeRecord per id.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public final class ArrayRecord extends BaseRecord {
    public byte kind = (byte) 0;
    public int[] ids = null;
    public int payload = 0;
    public byte group = (byte) 0;
    public boolean enabled;
    public boolean flag;

    @Override
    public final byte getType() {
        return 4;
    }

    @Override
    protected final int getKey() {
        return -1;
    }

    @Override
    public final int read(DataInput in, int prevKey) throws IOException {
        // Bits 0-2 give kind and bits 4-6 give group; a clear bit 3 sets enabled and a clear bit 7
        // sets flag, so 0x35 yields kind 5, group 3 and both true.
        int info = in.readUnsignedByte();
        this.kind = (byte) (info & 7);
        this.enabled = (info & 8) == 0;
        this.group = (byte) ((info & 0x70) >> 4);
        this.flag = (info & 128) == 0;
        this.payload = in.readInt();
        short num = in.readShort();
        if (num <= 0) {
            throw new IOException();
        }
        this.ids = new int[num];
        this.ids[0] = in.readInt() + prevKey;
        // ids are stored as deltas to the previous one
        for (int i = 1; i < num; i++) {
            this.ids[i] = this.ids[i - 1] + in.readInt();
        }
        // The first id, not the last, is the base for the next record's key delta: prevKey 10 with
        // stored values 5, 3, 2 gives ids 15, 18, 20 and returns 15.
        return this.ids[0];
    }
}
