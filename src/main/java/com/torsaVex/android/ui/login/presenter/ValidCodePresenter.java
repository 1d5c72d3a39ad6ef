/*
 * Countdown presenter for login validation: sendCode requests a code without sending any
 * parameters from here.
 */
package com.torsaVex.android.ui.login.presenter;

import android.content.Context;

import com.torsaVex.android.ui.callback.ResultCallback;
import com.torsaVex.android.ui.login.view.CodeView;

public class ValidCodePresenter extends CountdownPresenter {
    private boolean codeSent;
    private String phone;

    public ValidCodePresenter(Context context, CodeView view) {
        super(context, view);
    }

    @Override
    public void onCodeSent() {
        // A code flagged as already sent through setCodeSent skips the countdown after a
        // successful request; no send time is stored.
        if (!codeSent) {
            startCountdown();
        }
    }

    @Override
    public void sendCode(ResultCallback callback) {
        model.sendValidMessageCode(callback);
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCodeSent(boolean codeSent) {
        this.codeSent = codeSent;
    }
}
