/*
 * Countdown presenter for SMS login: sendCode posts the phone and the picture code set by
 * setPhoneAndCode.
 */
package com.torsaVex.android.ui.login.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.torsaVex.android.ui.callback.ResultCallback;
import com.torsaVex.android.ui.login.view.CodeView;
import com.torsaVex.android.util.AccountStore;
import com.torsaVex.android.util.PrefsHelper;

public class DynamicLoginPresenter extends CountdownPresenter {
    private String phone;
    private String code;

    public DynamicLoginPresenter(Context context, CodeView view) {
        super(context, view);
    }

    @Override
    public void onCodeSent() {
        // Saving the send time under this key and the phone in AccountStore lets
        // resumeOrRequestCode and needsNewCode, when called with this key, tell whether this code
        // is still live.
        PrefsHelper.putValue(context, "dynamic_login_code_time_record",
                System.currentTimeMillis());
        AccountStore.setSmsPhone(phone);
        startCountdown();
    }

    @Override
    public void sendCode(ResultCallback callback) {
        model.sendDynamicMessageCode(phone, code, callback);
    }

    public void setPhoneAndCode(String phone, String code) {
        this.phone = phone;
        // An empty or null code is kept as is; otherwise surrounding spaces are removed.
        this.code = TextUtils.isEmpty(code) ? code : code.trim();
    }

    public String getPhone() {
        return phone;
    }
}
