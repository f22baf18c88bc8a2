/*
 * Decodes a type-1 record: a delta-coded key, an unsigned 16-bit width and height, and a byte
 * payload.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public final class ImageChunk extends BaseRecord {
    private int key = -1;
    public int width = -1;
    public int height = -1;
    public byte[] payload = null;

    @Override
    public final byte getType() {
        return 1;
    }

    @Override
    public final int getKey() {
        return this.key;
    }

    @Override
    public final int read(DataInput in, int prevKey) throws IOException {
        this.key = in.readInt() + prevKey;
        this.width = in.readUnsignedShort();
        this.height = in.readUnsignedShort();
        // The length is the larger dimension, so width 40 and height 25 read 40 bytes; a short
        // stream makes readFully throw EOFException.
        this.payload = new byte[(this.width > this.height ? this.width : this.height)];
        in.readFully(this.payload);
        return this.key;
    }
}
