/*
 * Encrypts text with single DES in ECB mode with PKCS5 padding and returns the ciphertext as
 * Base64 with no '=' padding and no line breaks.
 */
package com.brasarel.request;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesEncryptor {
    public static String encrypt(String netKey, String content) throws Exception {
        // The string becomes bytes in the platform default charset before encryption.
        return encryptBytes(netKey, content.getBytes());
    }

    private static String encryptBytes(String netKey, byte[] data) throws Exception {
        try {
            // DESKeySpec needs at least 8 key bytes and uses only the first 8; a shorter key
            // throws, and every failure is rethrown wrapped in a plain Exception.
            DESKeySpec dks = new DESKeySpec(netKey.getBytes());
            SecretKey sk = SecretKeyFactory.getInstance("DES").generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, sk);
            byte[] results = cipher.doFinal(data);

            return Base64.encodeToString(results, Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }
}
