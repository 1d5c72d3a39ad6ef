/*
 * Default ApiConfig with no host, a fixed set of generic headers, and cookie saving that ignores
 * its input; subclasses override parts and build on getHeaders.
 */
package com.torsaVex.android.api.config;

import java.util.HashMap;
import java.util.List;

public class BaseApiConfig implements ApiConfig {

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public HashMap<String, String> getHeaders(String url) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "max-age=640000");
        headers.put("Accept-Charset", "UTF-8,*;q=0.5");
        // The later put replaces the max-age value, so Cache-Control is sent as no-cache.
        headers.put("Cache-Control", "no-cache");
        headers.put("Connection", "Keep-Alive");
        return headers;
    }

    @Override
    public void saveCookies(List<String> cookieList, String url) {
        // do nothing
    }

}
