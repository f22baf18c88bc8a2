/*
 * Exposes ByteArrayOutputStream's backing array and count without copying; only the first size()
 * bytes of getBuffer() hold data.
 */
package com.opera.mini;

import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
    ExposedByteArrayOutputStream() {
    }

    ExposedByteArrayOutputStream(int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return this.buf;
    }

    final void setCount(int newCount) {
        this.count = newCount;
    }
}
