/*
 * Collects written bytes in an in-memory array and, on close, hands them to StorageWriter under
 * store and entry names that Application derives from the cache key and name. Typed writes pass
 * through a DataOutputStream, so numbers come out big-endian. The methods that declare no
 * IOException pass it on through rethrow. Writes come first and close comes once, since close
 * clears every field.
 */
package com.opera.mini;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class CacheOutputStream extends OutputStream {
    private int cacheKey;
    private DataOutputStream dataOut;
    private ExposedByteArrayOutputStream buffer;
    private String name;

    private CacheOutputStream() {
    }

    public static CacheOutputStream create(final int cacheKey, final String name) {
        CacheOutputStream output = new CacheOutputStream();
        output.buffer = new ExposedByteArrayOutputStream();
        output.dataOut = new DataOutputStream(output.buffer);
        output.name = name;
        output.cacheKey = cacheKey;
        return output;
    }

    /**
     * Here dataOut writes straight to out, so the internal buffer receives nothing.
     */
    public static CacheOutputStream create(OutputStream out) {
        CacheOutputStream output = new CacheOutputStream();
        output.buffer = new ExposedByteArrayOutputStream();
        output.dataOut = new DataOutputStream(out);
        return output;
    }

    public final void write(final int b) throws IOException {
        this.dataOut.write(b);
    }

    /**
     * Unlike write(int) and write(byte[]), this override declares no IOException, so it routes
     * failures through rethrow.
     */
    public final void write(final byte[] buffer, final int pos, final int length) {
        try {
            dataOut.write(buffer, pos, length);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void write(final byte[] b) throws IOException {
        this.dataOut.write(b);
    }

    final void writeByte(final int i) {
        try {
            this.dataOut.writeByte(i);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    final void writeShort(final int i) {
        try {
            this.dataOut.writeShort(i);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    final void writeInt(final int i) {
        try {
            this.dataOut.writeInt(i);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    final void writeLong(final long l) {
        try {
            this.dataOut.writeLong(l);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void flush() throws IOException {
        this.dataOut.flush();
    }

    /**
     * Only the first size() bytes of the exposed backing array are stored. An IOException from the
     * store is dropped, and the finally block still closes dataOut and clears the fields, so the
     * instance is finished after close.
     */
    public final void close() {
        try {
            String storeName = Application.getCacheStoreName(cacheKey);
            final String cacheName = Application.getCacheEntryName(cacheKey, name);
            StorageWriter.instance.write(storeName, cacheName, buffer.getBuffer(), buffer.size());
        } catch (IOException e) {
        } finally {
            AppUtils.closeQuietly(dataOut);
            dataOut = null;
            buffer = null;
            name = null;
            cacheKey = 0;
        }
    }

    // passes a checked exception on without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
