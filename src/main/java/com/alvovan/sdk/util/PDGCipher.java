/*
 * Converts strings to and from Base64 over their UTF-8 bytes. It also builds an HMAC-SHA256
 * signature whose key is a Base64 literal decoded through decode64. Errors are caught and printed,
 * and the fallback value is returned.
 */
package com.alvovan.sdk.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PDGCipher {
    /**
     * If UTF-8 decoding throws, the input comes back unchanged.
     */
    public static String decode64(String source) {
        String decoded = source;

        try {
            byte[] valueDecoded = Base64.decode(source, Base64.DEFAULT);
            decoded = new String(valueDecoded, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return decoded;
    }

    /**
     * Base64.DEFAULT wraps long output and ends it with a line break, so the result carries a
     * trailing newline.
     */
    public static String encode64(String source) {
        String encoded = source;

        try {
            byte[] value = source.getBytes("UTF-8");
            encoded = Base64.encodeToString(value, Base64.DEFAULT);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encoded;
    }

    /**
     * Signs the Base64 text of data, taken from its default-charset bytes, not the raw data. The
     * signature is DEFAULT-flag Base64, so it ends in a line break, and any exception yields an
     * empty string.
     */
    public static String encodeHmachSHA256(String data) {
        String signature = "";

        try {
            String key = decode64("ZEJxQzl4RmVCTXk5WTExWFRWcEZnT3RYcjZBSkJqQ1ZFWUlDMTgxbQ==");
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), sha256_HMAC.getAlgorithm());
            sha256_HMAC.init(secret_key);

            byte[] encodedData = Base64.encodeToString(data.getBytes(), Base64.DEFAULT).getBytes();
            byte[] output = sha256_HMAC.doFinal(encodedData);
            signature = Base64.encodeToString(output, Base64.DEFAULT);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return signature;
    }
}
