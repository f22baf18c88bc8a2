/*
 * Decides whether an installed package is signed by a known certificate. It hashes each signing
 * certificate with SHA-1 and compares the hex text with the expected digest. Failing to find
 * either the package or the algorithm ends in false, never in an exception.
 */
package com.opera.mini.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a package's signing certificates against a SHA-1 digest written in hex.
 */
public final class SignatureVerifier {

    /**
     * True when one of the package's certificates has the digest; false for an unknown package.
     */
    public static boolean verify(Context context, String packageName, String digest) {
        Signature[] signatures;
        MessageDigest sha1;
        try {
            signatures = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures;
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
        // A package with no signature data can match nothing.
        if (signatures == null) {
            return false;
        }
        for (Signature signature : signatures) {
            byte[] hash = sha1.digest(signature.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // The mask turns a signed byte into 0 to 255, so -1 prints as ff instead of a
                // sign-extended value. Each byte gives exactly two lower-case digits, 40 in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            // Case is ignored, so an upper-case expected digest also matches. One matching
            // certificate is enough, and a null digest never matches.
            if (hex.toString().equalsIgnoreCase(digest)) {
                return true;
            }
        }
        return false;
    }
}
