/*
 * Tests the guide screen reached by launching with no session. The app launches, three seconds
 * pass, and the screen the app starts next becomes the GuideActivity each test works on. Clicks on
 * the guide's links and buttons are checked through the activity Phone.next starts. Each skip type
 * passed to GuideActivity.start is checked by the screens that follow and by whether the guide
 * finishes.
 */
package com.torsaVex.android.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torsaVex.android.Phone;
import com.torsaVex.android.R;
import com.torsaVex.android.api.header.HeaderBuilder;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.ui.guide.GuideActivity;
import com.torsaVex.android.ui.html.BaseHtmlActivity;
import com.torsaVex.android.ui.login.DynamicLoginPhoneActivity;
import com.torsaVex.android.ui.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    private GuideActivity guide;

    @Before
    public void openGuide() {
        // No session and no cookies, so the launch is expected to lead to the guide rather than a
        // logged-in screen.
        UserSession.getInstance().setSession(null);
        HeaderBuilder.CookieStore.clear();
        Phone.launch();
        // Lets the first screen's count-down run out so that it asks for the next screen.
        Phone.pass(3000);
        guide = (GuideActivity) Phone.next();
    }

    @Test
    public void termsAndPrivacyOpenTheirPages() {
        guide.findViewById(R.id.tv_terms).performClick();
        Activity page = Phone.next();
        assertEquals(BaseHtmlActivity.class, page.getClass());
        assertEquals("用户协议", Phone.title(page));
        assertEquals("https://m.app.example/intro/agree.html", page.getIntent().getStringExtra("URL"));

        guide.findViewById(R.id.tv_private_policy).performClick();
        page = Phone.next();
        assertEquals("隐私政策", Phone.title(page));
        assertEquals("https://m.app.example/intro/policy.html", page.getIntent().getStringExtra("URL"));
    }

    @Test
    public void registerOpensRegisterPageWithChannelAndSource() {
        guide.findViewById(R.id.register_btn).performClick();
        Activity page = Phone.next();
        assertEquals(BaseHtmlActivity.class, page.getClass());
        // The bundled register URL with channelId, subChannelId and from appended as query
        // parameters.
        assertEquals("https://m.app.example/sapp/register.html?channelId=official&subChannelId=1.0.0&from=sapp",
                page.getIntent().getStringExtra("URL"));
        assertTrue(page.getIntent().getBooleanExtra("request_location_permission", false));
    }

    @Test
    public void loginAndSkipTypesLeadToLogin() {
        guide.findViewById(R.id.login_btn).performClick();
        assertEquals(LoginActivity.class, Phone.next().getClass());

        // Skip_Login opens a new guide that goes straight on to LoginActivity with the message,
        // and that guide stays open.
        GuideActivity.start(guide, "Skip_Login", "登录已失效，请重新登录");
        GuideActivity skipped = (GuideActivity) Phone.next();
        Activity login = Phone.next();
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("登录已失效，请重新登录", login.getIntent().getStringExtra("message"));
        assertFalse(skipped.isFinishing());

        // The same path, except that this skip type also finishes the guide.
        GuideActivity.start(skipped, "Skip_Login_And_Finish_Login", null);
        GuideActivity finished = (GuideActivity) Phone.next();
        assertEquals(LoginActivity.class, Phone.next().getClass());
        assertTrue(finished.isFinishing());

        GuideActivity.start(finished, "Skip_Forget_Password", null);
        // The first next() is the new guide; the screen after it carries the skip type on, and
        // DynamicLoginPhoneActivity comes only after that.
        Phone.next();
        assertEquals("Skip_Forget_Password", Phone.next().getIntent().getStringExtra("skip_type"));
        assertEquals(DynamicLoginPhoneActivity.class, Phone.next().getClass());

        // An unknown skip type opens the guide and nothing after it, so next() returns null and
        // the guide keeps running.
        GuideActivity.start(finished, "Unknown", null);
        GuideActivity stays = (GuideActivity) Phone.next();
        assertNull(Phone.next());
        assertFalse(stays.isFinishing());
    }
}
