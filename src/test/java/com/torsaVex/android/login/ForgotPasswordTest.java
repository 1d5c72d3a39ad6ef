package com.torsaVex.android.login;

import static com.torsaVex.android.login.PasswordLoginTest.openLogin;
import static com.torsaVex.android.login.PasswordLoginTest.tap;
import static com.torsaVex.android.login.PasswordLoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;

import com.torsaVex.android.Phone;
import com.torsaVex.android.R;
import com.torsaVex.android.api.header.HeaderBuilder;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.network.HttpUtil;
import com.torsaVex.android.ui.guide.GuideActivity;
import com.torsaVex.android.ui.login.DynamicLoginMessageCodeActivity;
import com.torsaVex.android.ui.login.DynamicLoginPhoneActivity;
import com.torsaVex.android.ui.login.LoginActivity;
import com.torsaVex.android.ui.login.SetNewPasswordActivity;
import com.torsaVex.android.ui.main.MainActivity;
import com.torsaVex.android.util.AccountStore;
import com.torsaVex.android.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

import stubs.StandInBackend;

/** Forgotten password, from the login screen's link through the SMS code to a new password. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    /**
     * Package-private so that SmsFillTest reaches the same phone and reads the code sent to it.
     */
    static final String PHONE = "13800000001";

    /**
     * Cookies and the session sit in statics that outlast a test, so each test starts logged out.
     */
    @Before
    public void loggedOut() {
        HeaderBuilder.CookieStore.clear();
        UserSession.getInstance().setSession(null);
    }

    /** The phone screen the login screen's link opens, filled with the phone and the session's image code. */
    static Activity phoneScreen() {
        // openLogin starts the backend and the login screen, which fetches a session id that the
        // image code below depends on.
        openLogin().findViewById(R.id.forget_password).performClick();
        Activity phone = Phone.next();
        assertEquals(DynamicLoginPhoneActivity.class, phone.getClass());
        type(phone, R.id.phone_num, PHONE);
        // The image code is keyed by the session id that the login screen stored. It is read only
        // after openLogin, so it matches the image the screen shows.
        type(phone, R.id.codeLayout, StandInBackend.captchaCode(AccountStore.getSid()));
        return phone;
    }

    private static Activity newPasswordScreen() {
        // This screen is opened directly rather than through openLogin, so the backend is started
        // here.
        StandInBackend.start();
        // Only the phone_num extra is given, which skips the phone and code screens.
        return Phone.start(new Intent(RuntimeEnvironment.getApplication(), SetNewPasswordActivity.class)
                .putExtra("phone_num", PHONE));
    }

    private static void newPassword(Activity reset, String password1, String password2) {
        type(reset, R.id.password1, password1);
        type(reset, R.id.password2, password2);
        // tap asserts that complete is enabled, so both fields must be filled before it.
        tap(reset, R.id.complete);
    }

    /**
     * Fields are compound views, and the text lives in their inner view with id edittext.
     */
    private static String text(Activity activity, int field) {
        return ((EditText) activity.findViewById(field).findViewById(R.id.edittext)).getText().toString();
    }

    @Test
    public void smsCodeThenNewPasswordTwiceLeadsToMain() {
        tap(phoneScreen(), R.id.get_code);
        Activity code = Phone.next();
        assertEquals(DynamicLoginMessageCodeActivity.class, code.getClass());
        type(code, R.id.message_code, StandInBackend.smsCode(PHONE));
        tap(code, R.id.complete);
        // Token after the SMS step. The reset must leave it as it is, which is checked after the
        // dialog appears.
        String token = AccountStore.getToken();

        // the screen turns before the new password is typed: the system makes it again
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SetNewPasswordActivity.class.getName(), next.getComponent().getClassName());
        // recreate() rebuilds the screen as a configuration change would, so the reset below only
        // works if the screen keeps the phone across the rebuild.
        Activity reset = Robolectric.buildActivity(SetNewPasswordActivity.class, next).setup().recreate().get();
        newPassword(reset, "abc123", "abc123");
        // Success shows a dialog rather than leaving at once, and its positive button leads on to
        // MainActivity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(PHONE, AccountStore.getAccount());
        assertEquals("abc123", AccountStore.getPwRecord());
        assertEquals(token, AccountStore.getToken());
        // The click posts its work, so settle runs it before the started screen is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals(MainActivity.class, Phone.next().getClass());
    }

    @Test
    public void resendOnTheCodeScreenAfterTheCountDownSendsANewCodeAndTheScreenStays() {
        tap(phoneScreen(), R.id.get_code);
        Activity code = Phone.next();
        String sent = StandInBackend.smsCode(PHONE);
        // 31 s of looper time passes, enough for the countdown to end so that request_code is
        // enabled for tap's check.
        Phone.pass(31000);
        tap(code, R.id.request_code);
        // A different code for the same phone shows that the backend sent a new SMS.
        assertNotEquals(sent, StandInBackend.smsCode(PHONE));
        assertFalse(code.isFinishing());
    }

    @Test
    public void codeSentToThatPhoneUnder30sAgoOpensTheCodeScreenAtOnceWhereAWrongCodeIsCleared() {
        Activity phone = phoneScreen();
        tap(phone, R.id.get_code);
        String sent = StandInBackend.smsCode(PHONE);
        // Takes the first code screen, so the next Phone.next returns the screen the second tap
        // opens.
        Phone.next();

        // A wrong image code is typed. With the last code under 30 s old, get_code still opens the
        // code screen, and the unchanged code below shows no SMS was sent.
        type(phone, R.id.codeLayout, "0000");
        tap(phone, R.id.get_code);
        Activity code = Phone.next();
        assertEquals(DynamicLoginMessageCodeActivity.class, code.getClass());
        assertEquals(sent, StandInBackend.smsCode(PHONE));
        // Changes only the sixth character, so the code is wrong but well formed. For example
        // "482910" becomes "482911", and "482919" becomes "482910".
        type(code, R.id.message_code, sent.substring(0, 5) + (sent.charAt(5) == '0' ? '1' : '0'));
        tap(code, R.id.complete);
        assertEquals("短信验证码错误", ShadowToast.getTextOfLatestToast());
        // A refused code empties the field, so the user types it again.
        assertEquals("", text(code, R.id.message_code));

        // 31 s after the last code (the app reads the wall clock, which the looper's clock does not move)
        PrefsHelper.putValue(phone, "dynamic_login_code_time_record", System.currentTimeMillis() - 31000);
        // Now that the 30 s are over, the send goes through the image check, so the current image
        // code is typed.
        type(phone, R.id.codeLayout, StandInBackend.captchaCode(AccountStore.getSid()));
        tap(phone, R.id.get_code);
        assertEquals(DynamicLoginMessageCodeActivity.class, Phone.next().getClass());
        assertNotEquals(sent, StandInBackend.smsCode(PHONE));

        // The code the backend holds for a second phone is read before the send, so a change shows
        // that a new SMS went to that phone.
        String other = StandInBackend.smsCode("13800000002");
        type(phone, R.id.phone_num, "13800000002");
        type(phone, R.id.codeLayout, StandInBackend.captchaCode(AccountStore.getSid()));
        tap(phone, R.id.get_code);
        assertEquals(DynamicLoginMessageCodeActivity.class, Phone.next().getClass());
        assertNotEquals(other, StandInBackend.smsCode("13800000002"));
    }

    @Test
    public void wrongImageCodeIsClearedAndReloaded() {
        Activity phone = phoneScreen();
        ImageView image = phone.findViewById(R.id.code_image);
        Object firstImage = image.getDrawable();
        String captcha = StandInBackend.captchaCode(AccountStore.getSid());
        // The ternary always picks a wrong code. If the real code is "0000", "1111" is typed
        // instead.
        type(phone, R.id.codeLayout, captcha.equals("0000") ? "1111" : "0000");
        tap(phone, R.id.get_code);
        assertEquals("图片验证码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(phone, R.id.codeLayout));
        // With the image code field emptied, get_code is disabled.
        assertFalse(phone.findViewById(R.id.get_code).isEnabled());
        // A new drawable object shows that the image was loaded again.
        assertNotSame(firstImage, image.getDrawable());
        // No screen was started, so the flow stays on the phone screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void newPasswordsThatDifferOrAreTooShortShowTheirToastAndSendNothing() {
        Activity reset = newPasswordScreen();
        // getTaskCount counts every task ever scheduled on the pool, so an equal count afterwards
        // means no request was submitted.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) HttpUtil.getExecutor();
        long sent = pool.getTaskCount();
        // Passwords that differ are checked before length, and each case shows its own toast.
        newPassword(reset, "abc123", "abc124");
        assertEquals(reset.getString(R.string.password_different_error), ShadowToast.getTextOfLatestToast());
        // Five characters is refused as too short, while six passes, as the first test shows.
        newPassword(reset, "abc12", "abc12");
        assertEquals(reset.getString(R.string.password_length_error), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, pool.getTaskCount());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void resetRefusedWith8001015LogsOut() {
        // A token from a password login is set in place of one from the SMS step. The test expects
        // the backend to refuse the reset for it.
        AccountStore.setToken("token=fromPasswordLogin");
        Activity reset = newPasswordScreen();
        newPassword(reset, "abc123", "abc123");
        assertEquals("请先通过短信验证码登录", ShadowToast.getTextOfLatestToast());
        // The refusal clears the token as a logout does.
        assertEquals("", AccountStore.getToken());
        assertTrue(reset.isFinishing());
        // A logout goes through GuideActivity, which then opens LoginActivity, so two screens
        // start in that order.
        assertEquals(GuideActivity.class, Phone.next().getClass());
        assertEquals(LoginActivity.class, Phone.next().getClass());
    }
}
