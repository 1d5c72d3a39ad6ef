/*
 * Builds cookie and ua request headers from login cookies held in a static CookieStore and in
 * AccountStore. The store methods parse Set-Cookie style strings, persist the token and sid parts
 * through AccountStore, and rebuild the shared cookie string. buildHeaders reuses that string, or
 * rebuilds it from AccountStore when it is empty, and passes the token to DeviceInfo to sign the
 * ua value. The static cookie and token fields are shared by all callers.
 */
package com.torsaVex.android.api.header;

import android.text.TextUtils;

import com.torsaVex.android.device.util.DeviceInfo;
import com.torsaVex.android.util.AccountStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HeaderBuilder {

    private static HeaderBuilder instance;

    /**
     * Lazily creates the instance, checking again under the class lock so only one instance is
     * ever created.
     */
    public static HeaderBuilder getInstance() {
        if (instance == null) {
            synchronized (HeaderBuilder.class) {
                if (instance == null) {
                    instance = new HeaderBuilder();
                }
            }
        }
        return instance;
    }


    /**
     * Sid cookie, token cookie and the "ua=" line.
     */
    public List<String> getTrackingParams() {
        List<String> trackingParams = new ArrayList<>();
        // Entries are null or empty when AccountStore holds no sid or token.
        trackingParams.add(CookieStore.getSidCookie());
        String tokenCookie = CookieStore.getTokenCookie();
        trackingParams.add(tokenCookie);
        String token = null;
        // The token is passed for signing only when a token cookie exists; otherwise the ua is
        // signed with null.
        if (!TextUtils.isEmpty(tokenCookie)) {
            token = CookieStore.getToken();
        }
        trackingParams.add("ua=" + DeviceInfo.getInstance().buildUserAgent(token));
        return trackingParams;
    }


    /**
     * Cookie and ua headers; the cookie is left out when needSign is set.
     */
    public HashMap<String, String> buildHeaders(boolean needSign) {
        String token = null;
        HashMap<String, String> headers = new HashMap<>();
        if (!needSign) {
            // Caches the assembled header in the shared cookie field, so later calls reuse it
            // until clear or a store method changes it.
            CookieStore.cookie = CookieStore.buildCookieHeader();
            if (!TextUtils.isEmpty(CookieStore.cookie)) {
                headers.put("Cookie", CookieStore.cookie);
                // getToken returns the cached token or derives it from AccountStore, not from this
                // header string.
                if (CookieStore.cookie.contains("token=")) {
                    token = CookieStore.getToken();
                }
            }
        }
        headers.put("ua", DeviceInfo.getInstance().buildUserAgent(token));
        return headers;
    }


    public static class CookieStore {

        public static String cookie;
        public static String token;


        /**
         * A null or empty list keeps the current cookies; otherwise both cached fields are reset
         * and rebuilt. Example: headers token=abc; Path=/ and sid=x; Path=/ leave cookie as
         * token=abc;sid=x;
         */
        public static synchronized void storeCookies(List<String> cookieList) {
            if (null == cookieList || cookieList.size() == 0) {
                return;
            } else {
                clear();
            }
            String sid = null;
            String savedToken = null;
            for (String header : cookieList) {
                // Because of the continue, a header that yields a token part is not checked for a
                // sid part.
                String tokenCookie = findPart(header, "token=");
                if (!TextUtils.isEmpty(tokenCookie)) {
                    AccountStore.setToken(tokenCookie);
                    savedToken = tokenCookie;
                    continue;
                }
                String sidCookie = findPart(header, "sid=");
                if (!TextUtils.isEmpty(sidCookie)) {
                    AccountStore.setSid(sidCookie);
                    sid = sidCookie;
                }
            }
            // Parts missing from this response fall back to the values AccountStore already holds.
            if (TextUtils.isEmpty(savedToken)) {
                savedToken = AccountStore.getToken();
            }
            if (TextUtils.isEmpty(sid)) {
                sid = AccountStore.getSid();
            }
            if (!TextUtils.isEmpty(savedToken)) {
                cookie += savedToken + ";";
            }
            if (!TextUtils.isEmpty(sid)) {
                cookie += sid + ";";
            }
        }

        /**
         * Clearing also empties the cached token, so the cookie then carries only sid parts, and
         * getToken re-derives the token from AccountStore on its next call.
         */
        public static void storeSidCookies(List<String> cookieList) {
            if (null == cookieList || cookieList.size() == 0) {
                return;
            } else {
                clear();
            }
            for (String header : cookieList) {
                String sidCookie = findPart(header, "sid=");
                if (!TextUtils.isEmpty(sidCookie)) {
                    AccountStore.setSid(sidCookie);
                    if (!TextUtils.isEmpty(cookie)) {
                        cookie += sidCookie + ";";
                    } else {
                        cookie = sidCookie + ";";
                    }
                }
            }
        }

        /**
         * Returns the first semicolon-separated segment that contains key, exactly as written, so
         * for a=1; token=t and key token= it returns token=t preceded by a space. Returns null for
         * a null header or when nothing matches.
         */
        private static String findPart(String header, String key) {
            if (header != null && header.contains(key)) {
                String[] cookies = header.split(";");
                for (String cookie : cookies) {
                    if (cookie.contains(key)) {
                        return cookie;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the cached cookie when it is set; otherwise joins the token and sid cookies,
         * each already ending in a semicolon, without storing the result here.
         */
        private static synchronized String buildCookieHeader() {
            StringBuilder sb = new StringBuilder();
            if (TextUtils.isEmpty(cookie)) {
                String tokenCookie = getTokenCookie();
                if (!TextUtils.isEmpty(tokenCookie)) {
                    sb.append(tokenCookie);
                }
                String sidCookie = getSidCookie();
                if (!TextUtils.isEmpty(sidCookie)) {
                    sb.append(sidCookie);
                }
                return sb.toString();
            }
            return cookie;
        }

        /**
         * @return the cached {@link #token}, taken from the token cookie with the "token=" prefix removed
         */
        public static synchronized String getToken() {
            if (TextUtils.isEmpty(token)) {
                // For a stored token=abc, getTokenCookie gives token=abc; and the cached token
                // becomes abc; with the semicolon.
                token = stripTokenPrefix(getTokenCookie());
            }
            return token;
        }

        public static synchronized String getTokenCookie() {
            String token = AccountStore.getToken();
            // Appends the semicolon separator; a null or empty stored token is returned as is.
            if (!TextUtils.isEmpty(token)) {
                return token + ";";
            }
            return token;
        }

        public static synchronized String getSidCookie() {
            String sid = AccountStore.getSid();
            if (!TextUtils.isEmpty(sid)) {
                return sid + ";";
            }
            return sid;
        }

        public static void clear() {
            cookie = "";
            token = "";
        }

        private static String stripTokenPrefix(String token) {
            if (!TextUtils.isEmpty(token) && token.contains("token=")) {
                return token.replace("token=", "");
            }
            return null;
        }

    }

}
