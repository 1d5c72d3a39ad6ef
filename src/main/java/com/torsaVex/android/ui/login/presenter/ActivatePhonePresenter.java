/*
 * Countdown presenter for phone activation: sendCode posts the phone given through setPhone, so
 * setPhone must be called before requestCode.
 */
package com.torsaVex.android.ui.login.presenter;

import android.content.Context;

import com.torsaVex.android.ui.callback.ResultCallback;
import com.torsaVex.android.ui.login.view.CodeView;

public class ActivatePhonePresenter extends CountdownPresenter {
    private boolean codeSent;
    private String phone;

    public ActivatePhonePresenter(Context context, CodeView view) {
        super(context, view);
    }

    @Override
    public void onCodeSent() {
        // When the caller has marked the code as already sent, a successful request skips the
        // countdown; unlike DynamicLoginPresenter, no send time or phone is recorded.
        if (!codeSent) {
            startCountdown();
        }
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCodeSent(boolean codeSent) {
        this.codeSent = codeSent;
    }

    @Override
    public void sendCode(ResultCallback callback) {
        model.sendActivatePhoneMessageCode(phone, callback);
    }

    public String getPhone() {
        return phone;
    }
}
