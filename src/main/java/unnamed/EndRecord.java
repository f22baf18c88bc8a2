/*
 * Record type 0, which ends a record stream. Reading it consumes no input and passes the previous
 * key on unchanged.
 */
package unnamed;

import java.io.DataInput;

/**
 * Marks the end of a record stream. It carries no data and keeps the key it follows.
 */
final class EndRecord extends BaseRecord {
    /**
     * 0 until read runs.
     */
    private int key;

    @Override
    protected final int getKey() {
        return key;
    }

    @Override
    public final byte getType() {
        return 0;
    }

    @Override
    public final int read(DataInput in, int prevKey) {
        key = prevKey;
        return prevKey;
    }
}
