/*
 * Checks the two ways a session ends: the server refusing the kept token on any later request, and
 * an H5 page calling ui.logout. In every case the kept token and the UserSession must be cleared,
 * and the app must lead through GuideActivity to LoginActivity, whose dialog shows the message
 * when one is given. serverLogin logs the same phone in directly over HTTP with another sid, so a
 * second login displaces the first token, as the expected message shows. Before each test,
 * StandInBackend is started and the cookie store and session are emptied.
 */
package com.torsaVex.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.torsaVex.android.Phone;
import com.torsaVex.android.api.header.HeaderBuilder;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.html.Page;
import com.torsaVex.android.ui.callback.ResultCallback;
import com.torsaVex.android.ui.guide.GuideActivity;
import com.torsaVex.android.ui.html.BaseHtmlActivity;
import com.torsaVex.android.ui.login.LoginActivity;
import com.torsaVex.android.ui.main.MainActivity;
import com.torsaVex.android.ui.splash.api.AppConfigApi;
import com.torsaVex.android.util.AccountStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stubs.StandInBackend;

/** The server ending the session, and an H5 page's logout (the reset's logout: login.ForgotPasswordTest). */
@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {

    @Before
    public void loggedOut() {
        StandInBackend.start();
        HeaderBuilder.CookieStore.clear();
        UserSession.getInstance().setSession(null);
    }

    /** Main up with this token kept, then a later request of the app; the message the login screen then shows. */
    private static String sessionEndMessage(String token) {
        // The token is kept before main starts, so main and the request that follows both send it.
        AccountStore.setToken(token);
        Activity main = Phone.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Any request will do; the callback does nothing, because the reaction under test is
        // app-wide and not the caller's.
        new AppConfigApi().fetchAppConfig(new ResultCallback() {
            public void onStart() { }
            public void onFailure(Exception exception) { }
            public void onSuccess(String responseString) { }
            public void onResponse(String code, String message) { }
            public void onFinish() { }
        });
        Phone.settle();
        // The refused token must finish the main screen.
        assertTrue(main.isFinishing());
        assertLoggedOut();
        return loginScreenMessage();
    }

    /** Guide, then the login screen it forwards to; the message the login screen shows, null for none. */
    private static String loginScreenMessage() {
        // The session end always passes through GuideActivity on its way to the login screen.
        assertEquals(GuideActivity.class, Phone.next().getClass());
        assertEquals(LoginActivity.class, Phone.next().getClass());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read from the dialog's standard message view; with no dialog the method
        // returns null.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void assertLoggedOut() {
        // Logged out means an empty kept token and no session.
        assertEquals("", AccountStore.getToken());
        assertNull(UserSession.getInstance().getSession());
    }

    /** A login of the account as any phone makes it; the token cookie the stand-in issues ("token=..."). */
    private static String serverLogin(String phone) throws Exception {
        // A raw connection to StandInBackend's port, which bypasses the app's own headers and
        // cookie store.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StandInBackend.port() + "/login/userLogin.do").openConnection();
        // A sid other than the app's, so this login counts as coming from another device.
        c.setRequestProperty("Cookie", "sid=anotherPhone");
        c.setDoOutput(true);
        // The password is Base64, which can contain "+", "/" and "=", so it is URL-encoded for the
        // form body.
        c.getOutputStream().write(("account=" + phone + "&password="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(new byte[256]), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        // Only the part before the first ";" is kept, which drops the cookie's attributes:
        // "token=x; Path=/" gives "token=x".
        return c.getHeaderField("Set-Cookie").split(";")[0];
    }

    @Test
    public void loginOnAnotherPhoneSendsMainToTheLoginScreenWithTheMessage() throws Exception {
        // The first token is the one the app keeps; the second login of the same phone displaces
        // it on the server.
        String token = serverLogin("13800000001");
        serverLogin("13800000001");
        assertEquals("您的账号已在其他设备登录，请重新登录", sessionEndMessage(token));
    }

    @Test
    public void tokenTheServerNoLongerKnowsEndsTheSessionWithItsMessage() {
        // A token StandInBackend never issued is refused with a different message.
        assertEquals("登录已失效，请重新登录", sessionEndMessage("token=expired"));
    }

    /** An H5 page that calls ui.logout with these params, as its script does, through the page's WebViewClient. */
    private static Activity pageLogout(String params) throws Exception {
        // A kept token, so the logout has something to clear.
        AccountStore.setToken("token=kept");
        BaseHtmlActivity.start(Phone.caller(), "https://m.app.example/me.html", "我的");
        Activity page = Phone.next();
        // Runs the page's ui.logout handler with the given params, as the page's script would.
        Page.call(Page.in(page.getWindow().getDecorView()), "ui.logout", params, "5");
        return page;
    }

    @Test
    public void pageLogoutWithAMessageShowsItOnTheLoginScreen() throws Exception {
        Activity page = pageLogout("{\"msg\":\"请重新登录后查看\"}");
        // With a message, the page closes, the user is logged out, and the login screen shows that
        // message.
        assertTrue(page.isFinishing());
        assertLoggedOut();
        assertEquals("请重新登录后查看", loginScreenMessage());
    }

    @Test
    public void pageLogoutWithoutMessageClosesThePageUnlessItMayGoBack() throws Exception {
        Activity page = pageLogout("{}");
        // Without a message, the page still closes and the login screen shows no dialog.
        assertTrue(page.isFinishing());
        assertLoggedOut();
        assertNull(loginScreenMessage());

        // With canBack set, the page stays open behind the login flow.
        page = pageLogout("{\"canBack\":true}");
        assertFalse(page.isFinishing());
        assertLoggedOut();
        Activity guide = Phone.next();
        // Guide is told to skip ahead to login and then finish, and login follows it.
        assertEquals("Skip_Login_And_Finish_Login", guide.getIntent().getStringExtra("skip_type"));
        assertEquals(LoginActivity.class, Phone.next().getClass());
    }
}
