/*
 * Decrypts with AES in CBC mode through javax.crypto. Any failure, such as a wrong key, IV length
 * or padding, is thrown to the caller.
 */
package com.melritix.android.si.enus;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

    /**
     * AES/CBC/PKCS5Padding decryption; the key length (16, 24 or 32 bytes) picks AES-128/192/256.
     */
    public static byte[] DecryptAES(byte[] iv, byte[] key, byte[] cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // CBC needs a 16-byte IV.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(cipherText);
    }
}
