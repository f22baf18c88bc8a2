/*
 * Base for decoded records whose equality, hash and sort order depend only on getKey and getType.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public abstract class BaseRecord {
    protected abstract int getKey();

    public abstract byte getType();

    @Override
    public final boolean equals(Object o) {
        return (o instanceof BaseRecord) && getKey() == ((BaseRecord) o).getKey()
                && getType() == ((BaseRecord) o).getType();
    }

    @Override
    public final int hashCode() {
        return getKey();
    }

    /**
     * Sorts by key, then by type on a tie; a non-BaseRecord argument throws ClassCastException.
     */
    public final int compareTo(Object o) {
        int ret = getKey() - ((BaseRecord) o).getKey();
        if (ret == 0) {
            return getType() - ((BaseRecord) o).getType();
        }
        return ret;
    }

    /**
     * Receives the key returned by the previous read and returns the base for the next record's
     * delta.
     */
    public abstract int read(DataInput in, int prevKey) throws IOException;
}
