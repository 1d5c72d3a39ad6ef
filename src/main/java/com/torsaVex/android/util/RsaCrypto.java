/*
 * Encrypts bytes with an RSA public key given as Base64 text; a failure to decode the key, build
 * it or run the cipher surfaces as the thrown Exception.
 */
package com.torsaVex.android.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCrypto {

    /**
     * Encrypts data with the Base64 X.509 public key, RSA/ECB/PKCS1Padding.
     */
    public static byte[] rsaEncrypt(byte[] data, String base64X509Key) throws Exception {
        byte[] keyBytes = Base64.decode(base64X509Key, Base64.DEFAULT);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // With PKCS#1 v1.5 padding the input may be at most the key size in bytes minus 11, e.g.
        // 245 bytes for a 2048-bit key; longer input throws.
        return cipher.doFinal(data);
    }
}
