/*
 * Checks the session key handshake against the JDK's own crypto. Hmac is compared with the
 * javax.crypto HMAC-SHA256. A server key is then signed by hand with raw RSA, and updateKeys must
 * accept it and fill keyData. The test then plays the server: it decrypts keyData, derives MAC and
 * cipher keys with CipherState, and checks them against what export put on a PageConnection. The
 * words and bytes helpers convert between BigInteger values and the big-endian int arrays that
 * SessionKeys holds.
 */
package com.opera.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SessionKeysTest {

    /**
     * Reference HMAC-SHA256 from the JDK provider, used as the expected value for every Hmac
     * result below.
     */
    private static byte[] jdkHmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * Feeds all of data and finalizes into a fresh 32-byte buffer, the SHA-256 output length;
     * calling it twice on one Hmac relies on doFinal leaving it ready for a new message.
     */
    private static byte[] hmac(Hmac h, byte[] data) {
        byte[] out = new byte[32];
        h.update(data, 0, data.length);
        h.doFinal(out, 0, 32);
        return out;
    }

    @Test
    public void hmacMatchesJdkForShortAndLongKeysAndAgainAfterFinal() throws Exception {
        byte[] data = "page transport".getBytes("UTF-8");
        // 20 bytes is under SHA-256's 64-byte HMAC block and is zero-padded, while 100 is over it
        // and is hashed first, so both key paths are covered.
        for (int keyLength : new int[] {20, 100}) {
            byte[] key = new byte[keyLength];
            Arrays.fill(key, (byte) 7);
            Hmac h = new Hmac(key, 0, keyLength);
            assertArrayEquals(jdkHmac(key, data), hmac(h, data));
            // The repeated call checks that doFinal resets the inner state; leftover state would
            // give a different MAC.
            assertArrayEquals(jdkHmac(key, data), hmac(h, data));
        }
    }

    /**
     * Returns count words, most significant first, zero-padded on the left. toByteArray may add a
     * sign byte: a 1024-bit modulus with its top bit set gives 129 bytes, n becomes 128 and the
     * copy skips that leading zero.
     */
    private static int[] words(BigInteger value, int count) {
        byte[] bytes = value.toByteArray();
        byte[] padded = new byte[count * 4];
        int n = Math.min(bytes.length, padded.length);
        System.arraycopy(bytes, bytes.length - n, padded, padded.length - n, n);
        int[] out = new int[count];
        for (int i = 0; i < padded.length; i++) {
            // Byte i lands in word i/4 at shift 24, 16, 8 or 0, and the & 0xFF stops a negative
            // byte from sign-extending, so 0x12 0x34 0x56 0x78 becomes 0x12345678.
            out[i / 4] |= (padded[i] & 0xFF) << (24 - 8 * (i % 4));
        }
        return out;
    }

    /**
     * Inverse of words: each word becomes four big-endian bytes, and the cast keeps only the low 8
     * bits, so sign bits from the shift do no harm.
     */
    private static byte[] bytes(int[] words) {
        byte[] out = new byte[words.length * 4];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (words[i / 4] >> (24 - 8 * (i % 4)));
        }
        return out;
    }

    /** The server signs its key, the client checks it, sends its secret and both derive the same MAC keys. */
    @Test
    public void signedServerKeyGivesSecretTheServerRecoversAndExportsMatchingMacsAndCiphers() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair signing = gen.generateKeyPair();
        KeyPair server = gen.generateKeyPair();
        RSAPublicKey signPub = (RSAPublicKey) signing.getPublic();
        RSAPublicKey serverPub = (RSAPublicKey) server.getPublic();
        // The constructor takes the signing modulus; the server modulus, expiry and session key go
        // into fields afterwards, before updateKeys reads them.
        SessionKeys keys = new SessionKeys(words(signPub.getModulus(), 32));
        keys.modulusWords = words(serverPub.getModulus(), 32);
        keys.expiryTime = 1234567890123L;
        Arrays.fill(keys.sessionKey, (byte) 3);

        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // A 128-byte block for a 1024-bit key: 00 01, FF padding, a zero separator at 95, then the
        // SHA-256 hash in the last 32 bytes from 96.
        byte[] block = new byte[128];
        Arrays.fill(block, (byte) 0xFF);
        block[0] = 0;
        block[1] = 1;
        block[128 - 33] = 0;
        byte[] expiry = new byte[8];
        // The expiry is hashed as 8 big-endian bytes, i=0 taking bits 56 to 63, followed by the
        // modulus in the byte form SessionKeys stores.
        for (int i = 0; i < 8; i++) {
            expiry[i] = (byte) (keys.expiryTime >> (56 - 8 * i));
        }
        sha.update(expiry);
        sha.update(bytes(keys.modulusWords));
        System.arraycopy(sha.digest(), 0, block, 96, 32);
        // Raw RSA with the private exponent and no digest prefix, so updateKeys must recover
        // exactly this block with the public key.
        BigInteger signature = new BigInteger(1, block).modPow(
                ((RSAPrivateKey) signing.getPrivate()).getPrivateExponent(), signPub.getModulus());
        keys.exponentWords = words(signature, 32);

        keys.updateKeys();
        // updateKeys clears exponentWords when it accepts the signature.
        assertNull("signature accepted", keys.exponentWords);
        assertNotNull(keys.keyData);

        // Decrypts keyData with the server's private key, padded back to 128 bytes so data[1] is
        // the block type after the leading zero.
        byte[] data = bytes(words(new BigInteger(1, keys.keyData).modPow(
                ((RSAPrivateKey) server.getPrivate()).getPrivateExponent(), serverPub.getModulus()), 32));
        assertEquals(2, data[1]);

        ServerConfig.serverUrl = "http://127.0.0.1:1";
        PageConnection connection = new PageConnection(4096, (byte) 0, true);
        // The first export on a fresh SessionKeys returns serial 0.
        assertEquals(0, keys.export(connection));

        // the server side: the same derivation from the secret it recovered
        CipherState derive = new CipherState();
        // The secret is the last 32 bytes of the recovered block, starting at 96.
        derive.init(data, 128 - 32);
        byte[] buf = new byte[1024];
        // The keys come out in a fixed order: in MAC key, out MAC key, then 1024 cipher bytes, so
        // these crypt calls must keep this order to match the client.
        derive.prepare(buf, 2);
        byte[] inKey = new byte[32];
        derive.crypt(inKey, 0);
        byte[] outKey = new byte[32];
        derive.crypt(outKey, 0);
        // The MAC input starts with the first 8 bytes of sessionId, so the connection's MACs must
        // put those before the message.
        byte[] sessionId = Arrays.copyOf(keys.sessionId, 8);
        byte[] message = {1, 2, 3};
        byte[] signed = new byte[11];
        System.arraycopy(sessionId, 0, signed, 0, 8);
        System.arraycopy(message, 0, signed, 8, 3);
        assertArrayEquals(jdkHmac(inKey, signed), hmac(connection.inMac, message));
        assertArrayEquals(jdkHmac(outKey, signed), hmac(connection.outMac, message));

        byte[] cipherKey = new byte[1024];
        derive.crypt(cipherKey, 0);
        StreamCipher serverIn = new StreamCipher(cipherKey);
        // Running the server cipher over its own 1024-byte key advances it by that many bytes, the
        // point the client inCipher must match.
        serverIn.process(cipherKey, 0, 1024);
        byte[] text = "hello".getBytes("UTF-8");
        byte[] sealed = text.clone();
        connection.inCipher.process(sealed, 0, sealed.length);
        serverIn.process(sealed, 0, sealed.length);
        // Passing the text through both ciphers restores it, so their keystreams line up.
        assertArrayEquals(text, sealed);
        assertNotNull(connection.outCipher);
    }

    /** A signature block whose padding byte before the zero separator is not FF is refused. */
    @Test
    public void signatureWithBadLastPaddingByteIsRefused() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair signing = gen.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) signing.getPublic();
        SessionKeys keys = new SessionKeys(words(pub.getModulus(), 32));
        keys.modulusWords = words(pub.getModulus(), 32);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(new byte[8]);
        sha.update(bytes(keys.modulusWords));
        byte[] block = new byte[128];
        // Byte 94 is 0x7F instead of FF, while the separator at 95, the 00 01 start and the hash
        // are all correct.
        Arrays.fill(block, 2, 94, (byte) 0xFF);
        block[1] = 1;
        block[94] = 0x7F;
        System.arraycopy(sha.digest(), 0, block, 96, 32);
        keys.exponentWords = words(new BigInteger(1, block).modPow(
                ((RSAPrivateKey) signing.getPrivate()).getPrivateExponent(), pub.getModulus()), 32);
        keys.updateKeys();
        assertNull(keys.keyData);
    }

    /** Exports 1 and 257 get different serials and so different keys. */
    @Test
    public void exportsPastTheFirst256GiveNewKeys() throws Exception {
        SessionKeys keys = new SessionKeys(new int[32]);
        // 2^1023 + 1 is a full 1024-bit value for the 32-word modulus; updateKeys runs with no
        // signature words.
        keys.modulusWords = words(BigInteger.ONE.shiftLeft(1023).add(BigInteger.ONE), 32);
        keys.updateKeys();
        ServerConfig.serverUrl = "http://127.0.0.1:1";
        PageConnection connection = new PageConnection(1024, (byte) 0, true);
        byte[][] macs = new byte[258][];
        for (int i = 0; i < 258; i++) {
            // export returns its serial, counting up by one per call.
            assertEquals(i, keys.export(connection));
            macs[i] = hmac(connection.inMac, new byte[1]);
        }
        // 257 and 1 share their low byte, so the keys must depend on more than the serial's low 8
        // bits.
        assertFalse(Arrays.equals(macs[1], macs[257]));
    }
}
