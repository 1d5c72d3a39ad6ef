/*
 * Submits an entered SMS code for one of three checks (phone activation, SMS login or login
 * validation) and reports the result to a SubmitView. Each method sends one request and maps
 * success to submitSuc. A response carrying a code and message maps to submitFailure, error and a
 * toast. onFinish hides the loading state in all three methods.
 */
package com.torsaVex.android.ui.login.presenter;

import com.torsaVex.android.ui.callback.ResultCallback;
import com.torsaVex.android.ui.login.model.LoginApi;
import com.torsaVex.android.ui.login.view.LoginViews.SubmitView;

public class LoginSubmitPresenter {
    private SubmitView view;
    private LoginApi model;

    public LoginSubmitPresenter(SubmitView view) {
        this.view = view;
        model = new LoginApi();
    }

    public void submitActivatePhone(String messageCode, String phone) {
        // Unlike submitDynamicLogin, this does not call showLoading on start, though it hides
        // loading on finish.
        model.activatePhone(messageCode, phone, new ResultCallback() {
            @Override
            public void onStart() {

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
                view.submitFailure();
                view.error(code);
                view.showToastShort(msg);
            }

            @Override
            public void onSuccess(String response) {
                view.submitSuc();
            }
        });
    }

    /**
     * 登录短信验证
     *
     * @param phone
     * @param smsCode
     */
    public void submitDynamicLogin(String phone, String smsCode) {
        // The API takes the message code first, so the arguments are swapped relative to this
        // method's phone, smsCode order.
        model.dynamicLogin(smsCode, phone, new ResultCallback() {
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
                view.submitFailure();
                // Here the toast comes before error(code); the other two methods call error first.
                view.showToastShort(msg);
                view.error(code);
            }

            @Override
            public void onSuccess(String response) {
                view.submitSuc();
            }
        });
    }

    public void submitLoginValidate(String messageCode) {
        // As in submitActivatePhone, loading is hidden on finish but not shown on start.
        model.loginValidate(messageCode, new ResultCallback() {
            @Override
            public void onStart() {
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
                view.submitFailure();
                view.error(code);
                view.showToastShort(msg);
            }

            @Override
            public void onSuccess(String response) {
                view.submitSuc();
            }
        });
    }
}
