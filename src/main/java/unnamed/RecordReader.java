/*
 * Parses a binary stream, after its "EP" signature, into a Vector kept sorted by key and then by
 * type. Each record is a type byte followed by a body whose key is a delta from the key the
 * previous read returned. ArrayRecords are stored only as their expanded AttributeRecords.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class RecordReader {
    private Vector records = new Vector();

    public final Vector getRecords() {
        return this.records;
    }

    /**
     * Scans from the end and inserts after the last element not greater than the record, so equal
     * records keep their arrival order; with keys 3 and 7, key 5 lands between them.
     */
    private void insertRecord(BaseRecord record) {
        for (int i = this.records.size(); i > 0; i--) {
            int ret = record.compareTo((BaseRecord) this.records.elementAt(i - 1));
            if (ret == 0) {
                this.records.insertElementAt(record, i);
                return;
            } else if (ret > 0) {
                this.records.insertElementAt(record, i);
                return;
            }
        }
        this.records.insertElementAt(record, 0);
    }

    public final void read(InputStream in) throws IOException {
        // If an exception is thrown, the vector keeps the records read so far.
        this.records.removeAllElements();
        DataInputStream wrapper = new DataInputStream(in);
        // the stream starts with the "EP" signature
        if (wrapper.readByte() != 69 || wrapper.readByte() != 80) {
            throw new IOException();
        }
        int key = 0;
        boolean end = false;
        while (true) {
            byte type;
            try {
                type = wrapper.readByte();
            } catch (EOFException e) {
                // The stream may end only after a type-0 end record has been read; other records
                // may follow it, but a second end record may not.
                if (!end) {
                    throw new IOException();
                }
                return;
            }
            BaseRecord record;
            switch (type) {
                case 0:
                    if (end) {
                        throw new IOException();
                    }
                    record = new EndRecord();
                    break;
                case 1:
                    record = new ImageChunk();
                    break;
                case 2:
                    record = new AttributeRecord();
                    break;
                case 4:
                    record = new ArrayRecord();
                    break;
                default:
                    // Unknown type bytes, such as 3, abort the read.
                    throw new IOException();
            }

            key = record.read(wrapper, key);
            if (record instanceof ArrayRecord) {
                ArrayRecord ar = (ArrayRecord) record;
                for (int i = 0; i < ar.ids.length; i++) {
                    insertRecord(new AttributeRecord(ar.ids[i], ar.kind, ar.enabled, ar.group, ar.payload));
                }
            } else {
                if (record instanceof EndRecord) {
                    end = true;
                }
                insertRecord(record);
            }
        }
    }
}
