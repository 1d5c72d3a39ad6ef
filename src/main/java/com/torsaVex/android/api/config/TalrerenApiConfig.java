/*
 * ApiConfig for one fixed host that adds HeaderBuilder's cookie and ua headers to the base
 * headers, and routes response cookies into HeaderBuilder.CookieStore by url path. Login-type urls
 * replace the stored token and sid cookies, and the splash and log-transfer urls refresh only the
 * sid. Cookies from any other url are dropped.
 */
package com.torsaVex.android.api.config;

import com.torsaVex.android.api.header.HeaderBuilder;

import java.util.HashMap;
import java.util.List;

public class TalrerenApiConfig extends BaseApiConfig {

    @Override
    public String getHost() {
        return "api.host.example";
    }

    @Override
    public HashMap<String, String> getHeaders(String url) {
        HashMap<String, String> headers = super.getHeaders(url);
        boolean sign = needsSign(url);
        // Entries from HeaderBuilder override base headers that share a key.
        headers.putAll(HeaderBuilder.getInstance().buildHeaders(sign));
        return headers;
    }

    @Override
    public void saveCookies(List<String> cookieList, String url) {
        if (isLoginUrl(url)) {  // use cookies from login
            HeaderBuilder.CookieStore.storeCookies(cookieList);
        } else if (isSystemUrl(url)) {  // only use sid cookie
            HeaderBuilder.CookieStore.storeSidCookies(cookieList);
        }
    }

    private boolean isSystemUrl(String url) {
        if (url.contains("system/getSplashScreen.do") || url.contains("log/logTransfer.do")) {
            return true;
        }
        return false;
    }

    private boolean isLoginUrl(String url) {
        if (url.contains("login/loginValidate.do")
                || url.contains("login/activatePhone.do")
                || url.contains("login/userLogin.do")
                || url.contains("register/submitRegInfo.do")
                || url.contains("myconfig/updatePassword.do")
                || url.contains("login/dynamicLogin.do")) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for every url, so buildHeaders always includes the Cookie header.
     */
    private boolean needsSign(String url) {
        return false;
    }

}
