package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The big-endian reader RecordReader decodes its records with.
 */
final class DataInputReader extends DataInputStream {
    DataInputReader(InputStream in) {
        super(in);
    }
}
