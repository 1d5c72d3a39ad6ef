/*
 * Computes an HMAC over UTF-8 content, with SignConfig supplying the algorithm name and a fallback
 * key, and returns the digest as lowercase hex, left-padded to at least 32 characters.
 */
package com.talreren.signature;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class HmacSigner {
    public static String sign(String content, String apiKey) {

        // An empty or null key is replaced by the configured default key before hashing.
        if(TextUtils.isEmpty(apiKey)){
            apiKey = SignConfig.getInstance().getDefaultKey();
        }
        String algorithm = SignConfig.getInstance().getAlgorithm();
        try {
            // BigInteger with signum 1 reads the digest as unsigned, and toString(16) drops
            // leading zero digits, which the padding below makes up for, up to 32 characters.
            String hex = new BigInteger(1, hmac(apiKey.getBytes("UTF-8"), content.getBytes("UTF-8"),algorithm)).toString(16);
            // left-pad the hex digest with zeros to 32 characters
            int cha = 32 - hex.length();
            // Example: a 30-character hex string gives cha = 2 and becomes "00" plus the string;
            // 32 or more characters are left as is.
            if(cha > 0) {
                String qianzhui = "";
                for(int i = 0; i < cha; i++) {
                    qianzhui += "0";
                }
                hex = qianzhui + hex;
            }
            return hex;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when UTF-8 encoding is unsupported.
        return null;
    }

    private static byte[] hmac(byte[] key, byte[] message,String algorithm){
        // Build a key for the configured MAC algorithm from the raw key bytes
        SecretKeySpec signingKey = new SecretKeySpec(key, algorithm);

        Mac mac;
        try {
            mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);
            return mac.doFinal(message);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        // Null when the algorithm is unavailable or the key is rejected.
        return null;
    }
}
