/*
 * Sets a new password after SMS login: resetPassword encrypts the input and sends it. On success,
 * it stores the unencrypted input as the password record and the phone from setPhone as the
 * account.
 */
package com.torsaVex.android.ui.login.presenter;

import com.torsaVex.android.ui.callback.ResultCallback;
import com.torsaVex.android.ui.login.model.LoginApi;
import com.torsaVex.android.ui.login.view.LoginViews.ResetPasswordView;
import com.torsaVex.android.util.AccountStore;
import com.torsaVex.android.util.PasswordUtils;

public class ResetPasswordPresenter {
    private ResetPasswordView view;
    private LoginApi model;
    private String phone;

    public ResetPasswordPresenter(ResetPasswordView view) {
        this.view = view;
        model = new LoginApi();
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void resetPassword(String password) {
        // Encrypted here because dynamicLoginResetPwd sends its argument unchanged.
        String encryptedPassword = PasswordUtils.encryptPassword(password);
        model.dynamicLoginResetPwd(encryptedPassword, new ResultCallback() {
            @Override
            public void onStart() {
                view.showLoading();
            }

            @Override
            public void onFinish() {
                view.hideLoading();
            }

            @Override
            public void onFailure(Exception e) {
            }

            @Override
            public void onResponse(String code, String msg) {
                view.showToastShort(msg);
                view.setPasswordFailure(code);
            }

            @Override
            public void onSuccess(String response) {
                view.setPasswordSuc();
                // Storing the value before encryption matches what LoginPresenter saves, so
                // autoLogin can later encrypt and send it; setPhone must have been called first,
                // or the account is set from a null phone.
                AccountStore.setPwRecord(password);
                AccountStore.setAccount(phone);
            }
        });
    }
}
