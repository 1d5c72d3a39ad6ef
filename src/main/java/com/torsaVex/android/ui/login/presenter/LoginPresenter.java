/*
 * Handles account-and-password login: login remembers the credentials, sends them with an optional
 * trimmed picture code, maps the callback onto the view and saves the credentials to AccountStore
 * on success. shouldAutoLogin and autoLogin replay those saved credentials.
 */
package com.torsaVex.android.ui.login.presenter;

import android.text.TextUtils;

import com.torsaVex.android.ui.callback.ResultCallback;
import com.torsaVex.android.ui.login.model.LoginApi;
import com.torsaVex.android.ui.login.view.LoginViews.LoginView;
import com.torsaVex.android.util.AccountStore;

public class LoginPresenter {
    private LoginView view;
    private LoginApi model;
    private String account;
    private String password;
    private boolean loggedIn;

    public LoginPresenter(LoginView view) {
        this.view = view;
        model = new LoginApi();
    }

    public void login(String account, String password, String imageCode) {
        this.account = account;
        this.password = password;
        // A null picture code stays null, which is what autoLogin sends.
        String code = imageCode != null ? imageCode.trim() : imageCode;
        model.userLogin(account, password, code, new ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                view.hideLoading();
                view.loginReqComplete();
            }

            @Override
            public void onFailure(Exception e) {
                // The exception message takes the place of the error code, next to a fixed
                // network-problem message.
                view.loginErrorCode(e.getMessage(), "网络出现问题");
            }

            @Override
            public void onResponse(String code, String msg) {
                view.loginErrorCode(code, msg);
                // For this one response code, the credentials are still saved, as on success.
                if (code != null && code.equals("-8001013")) {
                    saveLoginInfo();
                }
            }

            @Override
            public void onSuccess(String response) {
                view.loginSuc();
                saveLoginInfo();
            }
        });
    }

    public void saveLoginInfo() {
        AccountStore.setAccount(account);
        // The stored record is the password as passed to login, not its encrypted form, because
        // userLogin encrypts on every call, including autoLogin's replay.
        AccountStore.setPwRecord(password);
        AccountStore.setTokenUpdateTime(System.currentTimeMillis());
    }

    public boolean shouldAutoLogin() {
        String account = AccountStore.getAccount();
        String password = AccountStore.getPwRecord();

        // loggedIn is set only here, so a presenter returns true at most once, even if that login
        // then fails.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)
                || loggedIn) {
            return false;
        } else {
            loggedIn = true;
            return true;
        }
    }

    public void autoLogin() {
        login(AccountStore.getAccount(), AccountStore.getPwRecord(), null);
    }
}
