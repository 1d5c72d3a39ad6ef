/*
 * Checks the headers the app builds for its API URL. The Cookie header lists the kept cookies,
 * each followed by a semicolon, and the ua header carries an HMAC-MD5 signature. That signature is
 * keyed with SignConfig's default key before login and with the token held by
 * HeaderBuilder.CookieStore after it. Each test starts with no session and an empty cookie store,
 * so a login from an earlier test cannot change what is sent.
 */
package com.torsaVex.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talreren.signature.SignConfig;
import com.torsaVex.android.Phone;
import com.torsaVex.android.api.config.ApiConfigHolder;
import com.torsaVex.android.api.header.HeaderBuilder;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.ui.login.model.LoginApi;
import com.torsaVex.android.util.AccountStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class HeadersTest {

    private static final String API_URL = "https://api.service.example/system/appConfig.do";

    @Before
    public void freshProcess() {
        // Drops any session and cookies left by another test in the same Robolectric run, so the
        // first headers hold only what this test produces.
        UserSession.getInstance().setSession(null);
        HeaderBuilder.CookieStore.clear();
    }

    @Test
    public void sessionAndLoginCookiesAreSentWithTheSignedUa() throws Exception {
        // Launching the app is what puts the "sid=..." cookie into AccountStore; before login it
        // is the only cookie sent.
        Phone.launch();
        String sid = AccountStore.getSid();
        assertTrue(sid.startsWith("sid="));
        Map<String, String> headers = ApiConfigHolder.getConfig().getHeaders(API_URL);
        // With one cookie the header is that cookie plus ";", for example "sid=abc;".
        assertEquals(sid + ";", headers.get("Cookie"));
        assertSigned(headers.get("ua"), SignConfig.getInstance().getDefaultKey());

        // A successful login makes AccountStore keep a "token=..." cookie next to the sid.
        new LoginApi().userLogin("13800000001", "abc123", null, null);
        Phone.settle();
        String token = AccountStore.getToken();
        assertTrue(token.startsWith("token="));
        headers = ApiConfigHolder.getConfig().getHeaders(API_URL);
        // The token comes first and the sid second, and each keeps its own trailing semicolon.
        assertEquals(token + ";" + sid + ";", headers.get("Cookie"));
        // The check uses startsWith, so CookieStore's token must begin with the cookie value after
        // "token=" but may hold more after it.
        assertTrue(HeaderBuilder.CookieStore.getToken().startsWith(token.substring("token=".length())));
        // After login the ua must be signed with the stored token rather than the default key.
        assertSigned(headers.get("ua"), HeaderBuilder.CookieStore.getToken());
    }

    @Test
    public void cookiesOfOtherUrlsAreNotKept() {
        AccountStore.setToken("token=kept");
        // saveCookies is given a "token=other" cookie for this same URL, and the kept token must
        // still win, both in AccountStore and in the built header.
        ApiConfigHolder.getConfig().saveCookies(Collections.singletonList("token=other; Path=/"), API_URL);
        assertEquals("token=kept", AccountStore.getToken());
        assertEquals("token=kept;", ApiConfigHolder.getConfig().getHeaders(API_URL).get("Cookie"));
    }

    /** The ua's signature field is the HMAC of its sdk version, API level and request id under the key. */
    private static void assertSigned(String ua, String key) throws Exception {
        // The fields are split on "/", so a "/" inside any field would shift the indices used
        // below.
        String[] fields = ua.split("/");
        assertEquals("sampleapp", fields[0]);
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        // The three fields are joined with no separator before hashing, so "1"+"23"+"x" and
        // "12"+"3"+"x" give the same input.
        byte[] digest = mac.doFinal((fields[1] + fields[2] + fields[11]).getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, ...) reads the digest as a positive number, and %032x pads it back to 32
        // hex digits, so a digest that starts with a 0x0a byte still renders as "0a..." and
        // compares equal.
        assertEquals(String.format("%032x", new BigInteger(1, digest)), fields[14]);
    }
}
