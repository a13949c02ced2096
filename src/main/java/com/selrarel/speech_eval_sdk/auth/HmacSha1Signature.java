/*
 * Computes a raw HMAC-SHA1 over a string with Apache Commons Codec and returns the 20-byte digest
 * without any text encoding.
 */
package com.selrarel.speech_eval_sdk.auth;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class HmacSha1Signature {
    /**
     * HMAC-SHA1 of data (UTF-8) keyed with key (UTF-8).
     */
    public static byte[] calculateRFC2104HMAC(String data, String key) {
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_1, key).hmac(data);
    }
}
