/*
 * Computes an Adler-32 checksum over bytes fed in through one or more update calls; reset must
 * come first so that a starts at 1.
 */
package unnamed;

public final class ChecksumCalculator {
    private int a;
    private int b;
    private int total;
    private int n;

    public final void reset() {
        this.a = 1;
        this.b = 0;
        this.n = 0;
        this.total = 0;
    }

    public final void update(byte[] data, int offset, int length) {
        this.total += length;
        while (length-- > 0) {
            // reduce the sums periodically so they cannot overflow
            if (this.n++ == 2775) {
                this.a %= 65521;
                this.b %= 65521;
                this.n = 0;
            }
            this.a += data[offset] & 0xff;
            this.b += this.a;
            offset++;
        }
    }

    /**
     * After reset, the bytes 1 and 2 give a = 4 and b = 6, so sum is 0x00060004 and the result is
     * {0, 6, 0, 4}.
     */
    public final byte[] getValue() {
        this.a %= 65521;
        this.b %= 65521;
        int sum = (this.b << 16) | this.a;
        byte[] result = new byte[4];
        result[3] = (byte) (sum & 0xff);
        result[2] = (byte) ((sum >>> 8) & 0xff);
        result[1] = (byte) ((sum >>> 16) & 0xff);
        result[0] = (byte) ((sum >>> 24) & 0xff);
        return result;
    }
}
