/*
 * Holds session key state: modulusWords, exponentWords, an expiry time, a 32-byte sessionKey and
 * an 8-byte sessionId. updateKeys checks exponentWords as a signature over the expiry and modulus,
 * then builds keyData by an RSA operation on a padded random block under the modulus. export
 * derives each connection's MACs and stream ciphers from randomSource, which that block seeded.
 * reset clears the key fields, so updateKeys must succeed again before export returns anything but
 * -1.
 */
package com.opera.mini;

final class SessionKeys {
    static long lastCheckTime;
    static byte[] emptyBuffer;
    static boolean checked;
    byte[] keyData;
    int[] modulusWords;
    long expiryTime;
    int[] exponentWords;
    private CipherState randomSource;
    byte[] cert;
    final int[] descriptor;
    byte[] sessionId;
    private int serialNumber;
    byte[] sessionKey;

    public SessionKeys(final int[] descriptor) {
        this.randomSource = new CipherState();
        this.cert = new byte[0];
        this.sessionId = new byte[8];
        this.sessionKey = new byte[32];
        this.descriptor = descriptor;
    }

    final synchronized void reset() {
        this.modulusWords = null;
        this.exponentWords = null;
        this.keyData = null;
        System.arraycopy(this.sessionKey, 0, this.sessionId, 0, 8);
    }

    final synchronized int export(final PageConnection connection) {
        if (this.keyData == null) {
            return -1;
        }
        final byte[] buf = connection.buffer;
        // Only the low 16 bits of serialNumber go into buf, big-endian.
        buf[0] = (byte) (this.serialNumber >> 8);
        buf[1] = (byte) (this.serialNumber & 0xFF);

        this.randomSource.prepare(buf, 2);

        // The in MAC, out MAC, in cipher and out cipher are keyed in that order from buf, each
        // after another randomSource.crypt call, and both MACs also take in sessionId.
        this.randomSource.crypt(buf, 0);
        connection.inMac = new Hmac(buf, 0, 32);
        connection.inMac.update(this.sessionId,
                0, 8);
        this.randomSource.crypt(buf, 0);
        connection.outMac = new Hmac(buf, 0, 32);
        connection.outMac.update(this.sessionId,
                0, 8);
        this.randomSource.crypt(buf, 0);
        connection.inCipher = new StreamCipher(buf);
        // Each new cipher processes 1024 bytes of buf, so connection.buffer must hold at least that
        // many.
        connection.inCipher.process(buf, 0, 1024);
        this.randomSource.crypt(buf, 0);
        connection.outCipher = new StreamCipher(buf);
        connection.outCipher.process(buf, 0, 1024);
        // Returns the serial used for these keys and advances it for the next export.
        return this.serialNumber++;
    }

    final boolean needsRefresh() {
        if (!AppUtils.checkKeyExpiry) {
            return false;
        }
        final long now = System.currentTimeMillis();
        // True only when the check fails both at the current time and at the current time minus
        // lastCheckTime.
        return this.isExpiredAt(now) && this.isExpiredAt(
                now - SessionKeys.lastCheckTime);
    }

    private boolean isExpiredAt(final long time) {
        // Out of range when expiryTime is already past, or lies more than 1814400000 ms beyond
        // time; for example, time 6000 with expiryTime 5000 counts as expired.
        return this.expiryTime < time
                || this.expiryTime - 1814400000L > time;
    }

    final synchronized void updateKeys() {
        if (this.needsRefresh() || this.modulusWords == null) {
            this.reset();
            return;
        }
        if (this.exponentWords != null) {
            final DigestBuffer digest = new DigestBuffer();
            // The processed block must read 0, 1, then bytes of -1 (0xFF as a signed byte) up to a
            // 0 at length - 33, then 32 bytes of hash; any mismatch resets the keys.
            final byte[] decryptedSig = AppUtils.toBytes(
                    RsaEngine.process(this.exponentWords, this.descriptor));
            if (decryptedSig[0] != 0  // check for pkcs block
                    || decryptedSig[1] != 1
                    || decryptedSig[decryptedSig.length - 32 - 1] != 0) {
                this.reset();
                return;
            }
            for (int i = 2; i < decryptedSig.length - 32 - 1; ++i) {
                if (decryptedSig[i] != -1) { // check padding
                    this.reset();
                    return;
                }
            }
            // The hash covers expiryTime (high int, then low int) followed by the modulus bytes.
            // digest writes it into the first 32 bytes for the comparison below.
            digest.updateInt((int)
                    (this.expiryTime >> 32));
            digest.updateInt((int) this.expiryTime);
            digest.update(AppUtils.toBytes(this.modulusWords),
                    0, this.modulusWords.length * 4);
            digest.digest(decryptedSig);
            // the computed hash must equal the one carried at the end of the block
            for (int j = 0; j < 32; ++j) {
                if (decryptedSig[j] != decryptedSig[decryptedSig.length + j - 32]) {
                    this.reset();
                    return;
                }
            }
            // Clearing exponentWords makes later calls skip the check until it is set again.
            this.exponentWords = null;
            if (AppUtils.handlers[1] != null) {
                AppUtils.markChanged("md");
            }
        }
        if (this.keyData == null) {
            final CipherState sign = AppUtils.createCipherState(this.sessionKey);
            final byte[] data = new byte[this.modulusWords.length * 4];
            // Builds a block of 0, 2, nonzero random bytes, 0 and 32 random bytes, laid out as a
            // PKCS#1 v1.5 type 2 block; each padding byte is redrawn by sign.crypt until it is
            // nonzero.
            for (int k = 2; k < data.length - 32; ++k) {
                while (data[k] == 0) {
                    sign.crypt(data, k);
                }
            }
            data[0] = 0;
            data[1] = 2;
            data[data.length - 32 - 1] = 0;
            sign.crypt(data, data.length - 32);
            // randomSource and sign are both initialised from the same 32 trailing bytes, which
            // the RSA operation below carries in keyData.
            this.randomSource.init(data,
                    data.length - 32);
            sign.init(data,
                    data.length - 32);
            this.keyData = AppUtils.toBytes(RsaEngine.process(AppUtils.toInts(data, 0, data.length),
                    this.modulusWords));
            // A new keyData restarts serial numbering for export.
            this.serialNumber = 0;
        }
    }

    static {

        SessionKeys.emptyBuffer = new byte[0];
    }
}
