/*
 * Contract for the server host, per-url request headers, and saving response cookies by url.
 */
package com.torsaVex.android.api.config;

import java.util.HashMap;
import java.util.List;

public interface ApiConfig {

    String getHost();

    HashMap<String, String> getHeaders(String url);

    void saveCookies(List<String> cookieList, String url);

}
