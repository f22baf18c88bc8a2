/*
 * Makes 32-byte blocks with an Hmac: call init, then prepare, which zero-pads up to 64 input bytes
 * and MACs them into key, then crypt; each crypt writes a MAC of key and padded bytes into work,
 * then replaces key with its MAC.
 */
package com.opera.mini;

public final class CipherState {

    private Hmac hmac;
    private byte[] paddedKey = new byte[64];
    private byte[] key = new byte[32];

    public final void init(byte[] bytes, int count) {
        hmac = new Hmac(bytes, count, 32);
    }

    public final void prepare(byte[] bytes, int offset) {
        for (int i = offset; i < 64; i++) {
            paddedKey[i] = 0;
        }
        System.arraycopy(bytes, 0, paddedKey, 0, Math.min(64, offset));
        hmac.update(paddedKey, 0, 64);
        hmac.doFinal(key, 0, 32);
    }

    public final void crypt(byte[] work, int offset) {
        hmac.update(key, 0, 32);
        hmac.update(paddedKey, 0, 64);
        hmac.doFinal(work, offset, 32);
        hmac.update(key, 0, 32);
        hmac.doFinal(key, 0, 32);
    }

}
