package com.torsaVex.android.login;

import static com.torsaVex.android.login.PasswordLoginTest.login;
import static com.torsaVex.android.login.PasswordLoginTest.openLogin;
import static com.torsaVex.android.login.PasswordLoginTest.tap;
import static com.torsaVex.android.login.PasswordLoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsaVex.android.Phone;
import com.torsaVex.android.R;
import com.torsaVex.android.api.header.HeaderBuilder;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.ui.login.LoginCheckActivity;
import com.torsaVex.android.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInBackend;

/** The SMS step of the login check (-8001013) and of the device check (-8001009) after a password login. */
@RunWith(RobolectricTestRunner.class)
public class LoginCheckTest {

    /**
     * Cookies and the session are static, so they are cleared so that each login starts fresh.
     */
    @Before
    public void loggedOut() {
        HeaderBuilder.CookieStore.clear();
        UserSession.getInstance().setSession(null);
    }

    /** Password login of the account, then the check screen the app opens for it. */
    private static Activity checkScreen(String phone, String title) {
        // The same password works for both accounts. The backend answers with a check instead of a
        // plain login.
        login(openLogin(), phone, "abc123");
        Activity check = Phone.next();
        assertEquals(LoginCheckActivity.class, check.getClass());
        assertEquals(title, Phone.title(check));
        // The note ends with the phone split 3-4-4, so "13800000002" must end as "138 0000 0002".
        assertTrue(((TextView) check.findViewById(R.id.phone_note)).getText().toString()
                .endsWith(phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7)));
        return check;
    }

    private static Button requestButton(Activity check) {
        // The resend button sits inside the message_code compound view, so it is looked up there.
        return check.findViewById(R.id.message_code).findViewById(R.id.request_code);
    }

    @Test
    public void loginCheckSendsCodeToThePhoneAndActivatesIt() {
        Activity check = checkScreen("13800000002", "登录验证");
        type(check, R.id.message_code, StandInBackend.smsCode("13800000002"));
        tap(check, R.id.complete);
        assertEquals(MainActivity.class, Phone.next().getClass());
    }

    @Test
    public void loginCheckCountsDownThenResends() {
        Activity check = checkScreen("13800000002", "登录验证");
        Button request = requestButton(check);
        // The countdown starts at once when the screen opens, because a code is already sent, and
        // it starts at 30 s with the button disabled.
        assertEquals("30秒后重新获取", request.getText().toString());
        assertFalse(request.isEnabled());
        // Each looper second lowers the number by one, so 30 becomes 29.
        Phone.pass(1000);
        assertEquals("29秒后重新获取", request.getText().toString());

        // 31 s in all is past the 30 s, so the button is back to its plain label and enabled for
        // tap.
        Phone.pass(30000);
        assertEquals("重新获取", request.getText().toString());
        tap(check, R.id.request_code);
        // A resend restarts the countdown from 30 and disables the button again.
        assertEquals("30秒后重新获取", request.getText().toString());
        assertFalse(request.isEnabled());

        // The code is read after the resend, so it is the latest one the backend holds for the
        // phone.
        type(check, R.id.message_code, StandInBackend.smsCode("13800000002"));
        tap(check, R.id.complete);
        assertEquals(MainActivity.class, Phone.next().getClass());
    }

    @Test
    public void deviceCheckTakesThePhoneFromTheReplyAndValidatesTheLogin() {
        Activity check = checkScreen("13800000003", "设备验证");
        type(check, R.id.message_code, StandInBackend.smsCode("13800000003"));
        tap(check, R.id.complete);
        assertEquals(MainActivity.class, Phone.next().getClass());
    }

    @Test
    public void wrongSmsCodeIsClearedAndLogsNobodyIn() {
        Activity check = checkScreen("13800000003", "设备验证");
        String code = StandInBackend.smsCode("13800000003");
        // Only the sixth character is changed, so the code is wrong but well formed. For example
        // "482910" becomes "482911".
        type(check, R.id.message_code, code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        tap(check, R.id.complete);
        assertEquals("短信验证码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) check.findViewById(R.id.message_code).findViewById(R.id.edittext)).getText().toString());
        // With the field emptied, complete is disabled, so the wrong code cannot be sent again as
        // is.
        assertFalse(check.findViewById(R.id.complete).isEnabled());
        // Nothing was started, so nobody was logged in.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
