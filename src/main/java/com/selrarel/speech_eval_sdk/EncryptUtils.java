/*
 * Decrypts short numeric values. The key text is hashed with SHA-256 into a 32-byte AES key, the
 * Base64 input is decoded and decrypted, and the result is kept only if every character is an
 * ASCII digit.
 */
package com.selrarel.speech_eval_sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {
    /**
     * AES/ECB/PKCS5Padding decryption of Base64 cipher text, with the AES-256 key SHA-256(key).
     * Returns the plain text, a decimal number (the callers parse it), or "" when decryption fails or
     * gives anything else.
     */
    public static String decrypt(String key, String cipherText) {
        try {
            byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            // Invalid Base64, a wrong key or bad padding throws here and ends in the catch.
            // Callers therefore cannot tell such a failure apart from a plain text that is not
            // numeric.
            byte[] plain = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
            String text = new String(plain, StandardCharsets.UTF_8);
            return text.matches("\\d+") ? text : "";
        } catch (Exception e) {
            return "";
        }
    }
}
