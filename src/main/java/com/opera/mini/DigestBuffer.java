/*
 * Wraps one SHA-256 MessageDigest so callers can feed byte ranges, single bytes and ints, and then
 * read the 32-byte result.
 */
package com.opera.mini;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The digest Hmac and the key check are built on: SHA-256 (64-byte blocks, 32-byte output).
 */
final class DigestBuffer {
    private final MessageDigest sha;

    DigestBuffer() {
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    final void update(byte[] data, int offset, int length) {
        sha.update(data, offset, length);
    }

    final void update(int value) {
        // Only the low 8 bits are hashed: 0x1234 adds 0x34.
        sha.update((byte) value);
    }

    /** Big-endian, high byte first. */
    final void updateInt(int value) {
        // Example: 0x01020304 adds the bytes 1, 2, 3, 4 in that order.
        sha.update((byte) (value >> 24));
        sha.update((byte) (value >> 16));
        sha.update((byte) (value >> 8));
        sha.update((byte) value);
    }

    /** Writes the 32-byte hash into the first bytes of out and starts over. */
    final void digest(byte[] out) {
        // MessageDigest.digest resets the state, so the next update starts a new hash; out must
        // hold at least 32 bytes.
        System.arraycopy(sha.digest(), 0, out, 0, 32);
    }

    final void reset() {
        sha.reset();
    }
}
