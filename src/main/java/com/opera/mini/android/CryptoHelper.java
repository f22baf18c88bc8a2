/*
 * Encrypts a string so that only a holder of the matching RSA private key can read it. The UTF-8
 * bytes go through AES in CBC mode with a new 128-bit key, that key goes through RSA with the
 * embedded public key, and both outputs are Base64-encoded into a two-element array. The RSA
 * cipher is built once and cached in a static field, and any exception makes encrypt return null.
 */
package com.opera.mini.android;

import com.opera.mini.Base64Codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class CryptoHelper {
    private static Cipher rsaCipher = null;

    /**
     * Element 0 is the wrapped AES key and element 1 the ciphertext, so a reader must unwrap
     * element 0 with RSA before it can decrypt element 1.
     */
    public static String[] encrypt(String data) {
        String[] res = null;
        try {
            KeyGenerator keygen = KeyGenerator.getInstance("AES");
            keygen.init(128);
            SecretKey aesKey = keygen.generateKey();
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(new byte[16]));
            byte[] encrypted = transform(data.getBytes("UTF-8"), aesCipher);
            String encdata = Base64Codec.encode(
                    encrypted, encrypted.length);
            byte[] key = transform(aesKey.getEncoded(), getRsaCipher());
            String enckey = Base64Codec.encode(
                    key, key.length);
            res = new String[]{enckey, encdata};
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * Closing the CipherOutputStream runs the cipher's final step, which writes the last padded
     * block into bo, so the bytes are taken only after close; 5 input bytes under PKCS5 padding
     * come out as 16.
     */
    private static byte[] transform(byte[] input, Cipher cipher)
            throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        CipherOutputStream ostream = new CipherOutputStream(bo, cipher);
        ostream.write(input);
        ostream.close();
        bo.close();
        return bo.toByteArray();
    }

    private static Cipher getRsaCipher() throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeySpecException,
            InvalidKeyException {
        // Later calls reuse the same Cipher, which works because a Cipher returns to its
        // initialized state after each final step.
        if (rsaCipher == null) {
            byte[] rsaPubKey = Base64Codec.decode(
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0fH3k1snXDWrs+Sq7Ft3faijqwGFQabibOKQ/Ns7jRMNlXsqfLHEBZ5L0ckXvRQJ6h1GeIAeVs60hWHPgtDXd4dQjjd7MgJ3ilbnn5aZ1uisnCPSoeiUVlNR/I1zi30UcOW1kN/rht6Ln7SxRL4MYS1W2XB7gdh5jviib6Ia3n/i6DUR9PO+mAc3BgluBY4RRgEURYAkdaYboxJiMDx0kjr+pKDk1wneowCwYuLMvyFPHN0oMLjIzzyfjC0vujt+JOxlfp0+Su7BVhKoiSJwYQjnBoT6wH3XCNW7SaDnW5AfPkh6poO+86bIvP+tD/oOyYDrysfelmFAZ0pHaXsXDwIDAQAB");
            KeySpec rsaPubKeySpec = new X509EncodedKeySpec(rsaPubKey);
            KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
            PublicKey rsaPublicKey = rsaKeyFactory
                    .generatePublic(rsaPubKeySpec);
            Cipher rsac = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsac.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
            rsaCipher = rsac;
        }
        return rsaCipher;
    }
}
