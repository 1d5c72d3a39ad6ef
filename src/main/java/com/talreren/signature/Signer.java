/*
 * Public entry for signing; delegates to the package-private HmacSigner.
 */
package com.talreren.signature;

/**
 * 签名
 */
public class Signer {
    public static String sign(String content, String apiKey) {
        return HmacSigner.sign(content, apiKey);
    }
}
