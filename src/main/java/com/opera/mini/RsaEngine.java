/*
 * Works out value to the power 65537 modulo the modulus. Both arrays become non-negative
 * BigIntegers, and modPow's result is written back into an array as long as the modulus, most
 * significant word first. Extra leading bytes of the result are dropped and missing ones stay
 * zero.
 */
package com.opera.mini;

import java.math.BigInteger;

/**
 * The public-key operation of the session setup: value^65537 mod modulus, both as big-endian
 * int words; the result has as many words as the modulus.
 */
final class RsaEngine {
    private static final BigInteger EXPONENT = BigInteger.valueOf(65537);

    private RsaEngine() {
    }

    static int[] process(int[] value, int[] modulus) {
        byte[] out = toUnsigned(value).modPow(EXPONENT, toUnsigned(modulus)).toByteArray();
        int[] result = new int[modulus.length];
        // toByteArray may carry a sign byte in front or fewer bytes than the modulus
        for (int n = 0; n < out.length && n < result.length * 4; n++) {
            int b = out[out.length - 1 - n] & 0xFF;
            result[result.length - 1 - n / 4] |= b << (8 * (n % 4));
        }
        return result;
    }

    private static BigInteger toUnsigned(int[] words) {
        byte[] bytes = new byte[words.length * 4];
        for (int n = 0; n < words.length; n++) {
            bytes[4 * n] = (byte) (words[n] >> 24);
            bytes[4 * n + 1] = (byte) (words[n] >> 16);
            bytes[4 * n + 2] = (byte) (words[n] >> 8);
            bytes[4 * n + 3] = (byte) words[n];
        }
        // Signum 1 reads the top bit of the first word as magnitude rather than sign, so the word
        // 0x80000000 alone stands for 2^31.
        return new BigInteger(1, bytes);
    }
}
