/*
 * Fakes incoming SMS by broadcasting SMS_RECEIVED with one raw PDU, then checks what the app's
 * code screens do with it. On LoginCheckActivity a matching code is filled in and submitted, which
 * leads to MainActivity. On the forgotten-password code screen it is only filled, and complete
 * must still be tapped. Messages the app does not take up leave the field empty, and a wrong code
 * is refused and cleared as a typed one is.
 */
package com.torsaVex.android.login;

import static com.torsaVex.android.login.ForgotPasswordTest.PHONE;
import static com.torsaVex.android.login.ForgotPasswordTest.phoneScreen;
import static com.torsaVex.android.login.PasswordLoginTest.login;
import static com.torsaVex.android.login.PasswordLoginTest.openLogin;
import static com.torsaVex.android.login.PasswordLoginTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.torsaVex.android.Phone;
import com.torsaVex.android.R;
import com.torsaVex.android.api.header.HeaderBuilder;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.ui.login.DynamicLoginMessageCodeActivity;
import com.torsaVex.android.ui.login.LoginCheckActivity;
import com.torsaVex.android.ui.login.SetNewPasswordActivity;
import com.torsaVex.android.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import stubs.StandInBackend;

/** An incoming SMS with the app's code fills the code screen; on LoginCheckActivity it also submits it. */
@RunWith(RobolectricTestRunner.class)
public class SmsFillTest {

    @Before
    public void loggedOut() {
        HeaderBuilder.CookieStore.clear();
        UserSession.getInstance().setSession(null);
    }

    /** The SMS as the system delivers it: SMS_RECEIVED with "pdus", one SMS-DELIVER PDU (sender 10690000, UCS2 text). */
    private static void receiveSms(String text) {
        // UTF-16BE gives two bytes for each character of these texts, so a 20-character message
        // makes a 40-byte body.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Fixed bytes come ahead of the text, and only the last varies. It holds the body length,
        // cast to a byte, so bodies must stay under 256 bytes, about 127 characters here.
        byte[] header = {0x00, 0x04, 0x08, (byte) 0x81, 0x01, (byte) 0x96, 0x00, 0x00, 0x00, 0x08,
                0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x23, (byte) body.length};
        pdu.write(header, 0, header.length);
        pdu.write(body, 0, body.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // "pdus" is an array of byte arrays, one per PDU, and "format" tells the platform's SMS
        // parser which PDU format to read.
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Delivers the broadcast to the app's receiver and runs any request it makes.
        Phone.settle();
    }

    private static String code(Activity screen) {
        return ((EditText) screen.findViewById(R.id.message_code).findViewById(R.id.edittext)).getText().toString();
    }

    private static Activity loginCheckScreen() {
        login(openLogin(), "13800000002", "abc123");
        Activity check = Phone.next();
        assertEquals(LoginCheckActivity.class, check.getClass());
        return check;
    }

    @Test
    public void smsWithTheCodeFillsAndSubmitsTheLoginCheck() {
        Activity check = loginCheckScreen();
        String sent = StandInBackend.smsCode("13800000002");
        // A message in the accepted form, carrying the sent code.
        receiveSms("【示例平台】您的验证码是" + sent + "，5分钟内有效，请勿泄露。");
        assertEquals(sent, code(check));
        // On this screen the filled code is also submitted with no tap, so the login goes on to
        // MainActivity.
        assertEquals(MainActivity.class, Phone.next().getClass());
    }

    @Test
    public void otherSmsIsIgnoredAndAStaleCodeIsRefusedAndCleared() {
        Activity check = loginCheckScreen();
        String sent = StandInBackend.smsCode("13800000002");
        // Both of these are ignored: the first has the right code under a different bracketed
        // prefix, and the second carries digits but not in the form the other messages use.
        receiveSms("【别的平台】您的验证码是" + sent + "。");
        receiveSms("【示例平台】欢迎使用，本月账单123456元");
        assertEquals("", code(check));

        // The right prefix with the sixth character changed is taken up and submitted, so the
        // wrong code gets the same toast and clearing as a typed one.
        receiveSms("【示例平台】您的验证码是" + sent.substring(0, 5) + (sent.charAt(5) == '0' ? '1' : '0') + "。");
        assertEquals("短信验证码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", code(check));
        // The refused code started no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void smsFillsTheForgottenPasswordCodeWithoutSubmitting() {
        tap(phoneScreen(), R.id.get_code);
        Activity code = Phone.next();
        assertEquals(DynamicLoginMessageCodeActivity.class, code.getClass());
        String sent = StandInBackend.smsCode(PHONE);
        receiveSms("【示例平台】验证码：" + sent + "，您正在找回密码。");
        // The code screen is filled, but nothing starts until complete is tapped.
        assertEquals(sent, code(code));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        tap(code, R.id.complete);
        // Completing with the filled code moves on to the new-password screen.
        assertEquals(SetNewPasswordActivity.class, Phone.next().getClass());
    }
}
