/*
 * Keeps an RC4 key stream. The constructor shuffles a 256-entry permutation with the key, and
 * process advances it one byte at a time, so calls must follow the order of the data.
 */
package com.opera.mini;

/**
 * The stream cipher of a session direction, keyed from the first 32 bytes of key; process
 * XORs its key stream over the bytes, so the same call encrypts and decrypts.
 */
final class StreamCipher {
    private final byte[] state = new byte[256];
    private int i;
    private int j;

    StreamCipher(byte[] key) {
        for (int n = 0; n < 256; n++) {
            state[n] = (byte) n;
        }
        for (int n = 0, m = 0; n < 256; n++) {
            // Uses key bytes 0 to 31 only; signed bytes still sum correctly modulo 256.
            m = (m + state[n] + key[n % 32]) & 0xFF;
            byte t = state[n];
            state[n] = state[m];
            state[m] = t;
        }
    }

    final void process(byte[] data, int offset, int length) {
        for (int n = offset; n < offset + length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + state[i]) & 0xFF;
            byte t = state[i];
            state[i] = state[j];
            state[j] = t;
            data[n] ^= state[(state[i] + state[j]) & 0xFF];
        }
    }
}
