package com.talreren.signature;

/**
 * Algorithm and fallback key for the request signature.
 */
public class SignConfig {
    /**
     * A standard JCA Mac algorithm name, the form Mac.getInstance takes.
     */
    private static final String ALGORITHM = "HmacMD5";
    // Used when no token is kept yet.
    private static final String DEFAULT_KEY = "talreren_default_sign_key";

    /**
     * Built eagerly. It holds only constants, so every caller shares this one object.
     */
    private static final SignConfig INSTANCE = new SignConfig();

    public static SignConfig getInstance() {
        return INSTANCE;
    }

    public String getAlgorithm() {
        return ALGORITHM;
    }

    public String getDefaultKey() {
        return DEFAULT_KEY;
    }
}
