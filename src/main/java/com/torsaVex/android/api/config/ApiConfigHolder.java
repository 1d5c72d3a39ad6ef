/*
 * Holds one process-wide ApiConfig; getConfig returns null until setConfig stores one.
 */
package com.torsaVex.android.api.config;

public class ApiConfigHolder {

    private static ApiConfig config;

    public static void setConfig(ApiConfig config) {
        ApiConfigHolder.config = config;
    }

    public static ApiConfig getConfig() {
        return config;
    }

}
