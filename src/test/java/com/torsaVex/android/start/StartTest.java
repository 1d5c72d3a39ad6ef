/*
 * Follows a cold start from the launcher, where the splash screen picks Guide, Login or Main from
 * what the preferences keep. Phone.newProcess, together with clearing the session and the cookie
 * store, makes each case begin as a new process would. With nothing kept the app leads to Guide. A
 * token the server accepts restores the session and leads to Main. A kept account, or a token the
 * server refuses, leads to Login.
 */
package com.torsaVex.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.torsaVex.android.Phone;
import com.torsaVex.android.api.header.HeaderBuilder;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.ui.guide.GuideActivity;
import com.torsaVex.android.ui.login.LoginActivity;
import com.torsaVex.android.ui.login.model.LoginApi;
import com.torsaVex.android.ui.main.MainActivity;
import com.torsaVex.android.ui.splash.SplashActivity;
import com.torsaVex.android.util.AccountStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshProcess() {
        // A new start: nothing held in memory, only what the preferences keep.
        Phone.newProcess();
        // The session and cookies live in memory only, so they are cleared by hand to match a new
        // process.
        UserSession.getInstance().setSession(null);
        HeaderBuilder.CookieStore.clear();
    }

    @Test
    public void launcherLeadsFromSplashToGuideWhenNothingIsKept() {
        assertEquals(SplashActivity.class, Phone.launch().getClass());
        // Three seconds of simulated time let the splash count-down run out.
        Phone.pass(3000);
        assertEquals(GuideActivity.class, Phone.next().getClass());
    }

    @Test
    public void keptTokenWithItsSessionLeadsToMain() {
        StandInBackend.start();
        // A real login puts a token in the preferences; freshProcess then drops everything held in
        // memory but keeps that token.
        new LoginApi().userLogin("13800000001", "abc123", null, null);
        Phone.settle();
        freshProcess();

        Phone.launch();
        // The session is back from the server, but the count-down still holds the splash screen.
        assertEquals(10000001L, UserSession.getInstance().getSession().memberId);
        // Nothing is started yet, even though the session is already back.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // One more second of simulated time ends the count-down, and main follows.
        Phone.pass(1000);
        assertEquals(MainActivity.class, Phone.next().getClass());
    }

    @Test
    public void keptAccountOrRefusedTokenLeadsToLogin() {
        // A kept account without a token is enough to lead to Login.
        AccountStore.setAccount("13800000001");
        Phone.launch();
        Phone.pass(3000);
        assertEquals(LoginActivity.class, Phone.next().getClass());

        AccountStore.setAccount("");
        // An empty account and a token StandInBackend does not know, so the choice rests on the
        // server's answer.
        AccountStore.setToken("token=unknown");
        Phone.launch();
        Phone.pass(3000);
        assertEquals(LoginActivity.class, Phone.next().getClass());
        // The refused token restores no session.
        assertNull(UserSession.getInstance().getSession());
    }
}
