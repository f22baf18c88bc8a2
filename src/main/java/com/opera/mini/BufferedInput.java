/*
 * Wraps an InputStream with a reusable byte buffer. read() refills the buffer once every buffered
 * byte has been handed out, and the array read serves bytes from that buffer, calling read() only
 * to trigger a refill.
 */
package com.opera.mini;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from the underlying stream in chunks of 1024 bytes.
 */
final class BufferedInput extends InputStream {
    private byte[] buffer;
    private InputStream in;
    private int bufferLength;
    private int bufferIndex;

    public BufferedInput(InputStream stream) {
        this.in = stream;
        buffer = new byte[1024];
    }

    public final int read() throws IOException {
        // When bufferIndex equals bufferLength, every buffered byte has been used. At end of
        // stream both are reset to 0, so the next call asks the underlying stream again.
        if (bufferIndex == bufferLength) {
            bufferLength = in.read(buffer);
            if (bufferLength < 0) {
                bufferLength = bufferIndex = 0;
                return -1;
            }
            bufferIndex = 0;
        }
        return buffer[bufferIndex++] & 0xFF;
    }

    public final int read(byte[] b, int offset, int length) throws IOException {
        int bytesRead = 0;
        if (b == null) {
            throw new NullPointerException();
        } else if (offset < 0 || length < 0 || (offset + length) > b.length) {
            throw new IndexOutOfBoundsException();
        } else if (length != 0) {
            // A call refills at most once, so it can return fewer than length bytes before end of
            // stream. For example, with 10 bytes buffered and length 100, it returns 10.
            if (bufferIndex == bufferLength) {
                int c = read();
                if (c < 0) {
                    return -1;
                }
                b[offset] = (byte) c;
                bytesRead = 1;
                offset++;
                length--;
            }
            int available = bufferLength - bufferIndex;
            int toCopy = Math.min(available, length);
            if (toCopy > 0) {
                System.arraycopy(buffer, bufferIndex, b, offset, toCopy);
                bufferIndex += toCopy;
            }
            bytesRead += toCopy;
        }
        return bytesRead;
    }
}
