/*
 * Decodes a type-2 record: a key delta-coded against the previous record's key, plus mode, enabled
 * flag, group and payload.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public final class AttributeRecord extends BaseRecord {
    private int key = -1;
    public byte group = (byte) 0;
    public int payload = 0;
    public byte mode = (byte) 0;
    public boolean enabled;

    /**
     * Builds an already decoded record; RecordReader uses it for each id of an ArrayRecord.
     */
    public AttributeRecord(int key, byte mode, boolean enabled, byte group, int payload) {
        this.key = key;
        this.mode = mode;
        this.enabled = enabled;
        this.group = group;
        this.payload = payload;
    }

    public AttributeRecord() {
        this.group = (byte) 0;
        this.payload = 0;
        this.mode = (byte) 0;
    }

    @Override
    public final byte getType() {
        return 2;
    }

    @Override
    public final int getKey() {
        return this.key;
    }

    @Override
    public final int read(DataInput in, int prevKey) throws IOException {
        this.key = in.readInt() + prevKey;
        // Same info-byte layout as ArrayRecord, except that bit 7 is ignored.
        int info = in.readUnsignedByte();
        this.mode = (byte) (info & 7);
        this.enabled = (info & 8) == 0;
        this.group = (byte) ((info & 0x70) >> 4);
        this.payload = in.readInt();
        return this.key;
    }
}
