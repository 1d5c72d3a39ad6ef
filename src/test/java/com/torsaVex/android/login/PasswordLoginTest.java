package com.torsaVex.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.igexin.sdk.PushManager;
import com.talreren.push.PushRegistry;
import com.torsaVex.android.Phone;
import com.torsaVex.android.R;
import com.torsaVex.android.api.header.HeaderBuilder;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.network.HttpUtil;
import com.torsaVex.android.ui.login.LoginActivity;
import com.torsaVex.android.ui.main.MainActivity;
import com.torsaVex.android.util.AccountStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

import stubs.StandInBackend;

/** Password login on the login screen, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {

    /** Cookies, session and push alias live in statics that outlast a test; dropped as a logout does. */
    @Before
    public void loggedOut() {
        HeaderBuilder.CookieStore.clear();
        UserSession.getInstance().setSession(null);
        PushRegistry.getProvider().bindAlias(RuntimeEnvironment.getApplication(), "");
    }

    /** The login screen as the guide or the splash opens it; it fetches a session id first. */
    static Activity openLogin() {
        // The backend must be up before the screen starts, because the screen requests a session
        // id on start.
        StandInBackend.start();
        return Phone.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /**
     * Fields are compound views holding an inner edittext. setText fires its watchers, which is
     * how login_btn becomes enabled once both fields are filled.
     */
    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field).findViewById(R.id.edittext)).setText(text);
    }

    /** Taps an enabled button, then lets its requests finish. */
    static void tap(Activity activity, int button) {
        View view = activity.findViewById(button);
        // A disabled button would swallow the click without a sign, so the test fails here
        // instead.
        assertTrue("button enabled", view.isEnabled());
        view.performClick();
        // Runs posted work and pending requests, so replies and started screens can be checked
        // after tap returns.
        Phone.settle();
    }

    static void login(Activity login, String phone, String password) {
        type(login, R.id.phone_num, phone);
        type(login, R.id.password, password);
        tap(login, R.id.login_btn);
    }

    @Test
    public void accountFromTheStandInLogsInToMainWithItsConfigKept() {
        Activity login = openLogin();
        login(login, "13800000001", "abc123");

        Activity main = Phone.next();
        assertEquals(MainActivity.class, main.getClass());
        // The session holds the member id the backend returned for this account.
        assertEquals(10000001L, UserSession.getInstance().getSession().memberId);
        assertTrue(AccountStore.getAppConfigData().contains("10000001"));
        // A login binds the push alias to the member id, which the setup resets to empty.
        assertEquals("10000001", PushManager.getInstance().getAlias());
        assertEquals("13800000001", AccountStore.getAccount());
        // The stored token holds the cookie the login reply set.
        assertTrue(AccountStore.getToken().contains("token="));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_live).getVisibility());
    }

    @Test
    public void passwordTheRulesRefuseShowsItsToastAndSendsNothing() {
        Activity login = openLogin();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) HttpUtil.getExecutor();
        // Baseline count on HttpUtil's pool. An equal count at the end shows that no check below
        // sent a request.
        long sent = pool.getTaskCount();
        type(login, R.id.phone_num, "13800000001");
        // With only the phone typed, the button stays disabled.
        assertFalse(login.findViewById(R.id.login_btn).isEnabled());

        // Five characters passes the enabling watcher but is refused on tap as too short.
        type(login, R.id.password, "abc12");
        tap(login, R.id.login_btn);
        assertEquals(login.getString(R.string.password_length_error), ShadowToast.getTextOfLatestToast());

        // Each of these contains a character the rules refuse, and each gets the same toast.
        for (String refused : new String[]{"abc#123", "abc,123"}) {
            type(login, R.id.password, refused);
            tap(login, R.id.login_btn);
            assertEquals(login.getString(R.string.password_illage), ShadowToast.getTextOfLatestToast());
        }

        assertEquals(sent, pool.getTaskCount());
        // No screen was started either.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void serverCodesShowTheMessageOrAskForTheImageCode() {
        Activity login = openLogin();
        View codeLayout = login.findViewById(R.id.codeLayout);
        ImageView codeImage = login.findViewById(R.id.code_image);

        // The backend does not know this account, so the reply's message is toasted and no image
        // code is asked for yet.
        login(login, "13900000009", "abc123");
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, codeLayout.getVisibility());

        // The same failing login again makes the reply ask for an image code, which shows the
        // layout and loads an image for the session id.
        tap(login, R.id.login_btn);
        assertEquals(View.VISIBLE, codeLayout.getVisibility());
        String captcha = StandInBackend.captchaCode(AccountStore.getSid());
        assertNotNull(captcha);
        assertNotNull(codeImage.getDrawable());

        Object firstImage = codeImage.getDrawable();
        // The ternary always gives a wrong code: "1111" if the real one is "0000", otherwise
        // "0000".
        type(login, R.id.codeLayout, captcha.equals("0000") ? "1111" : "0000");
        tap(login, R.id.login_btn);
        // The wrong code makes the screen fetch a new image and empty the field.
        assertNotSame(firstImage, codeImage.getDrawable());
        assertEquals("", ((EditText) codeLayout.findViewById(R.id.edittext)).getText().toString());

        type(login, R.id.phone_num, "13800000001");
        type(login, R.id.password, "abc123");
        // The image code is read again, since the reload gave the session a new one.
        type(login, R.id.codeLayout, StandInBackend.captchaCode(AccountStore.getSid()));
        tap(login, R.id.login_btn);
        assertEquals(MainActivity.class, Phone.next().getClass());
    }
}
