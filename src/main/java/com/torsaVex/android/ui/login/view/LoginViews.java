/*
 * Groups the view callbacks for password login, code submission and password reset, driven by
 * LoginPresenter, LoginSubmitPresenter and ResetPasswordPresenter respectively.
 */
package com.torsaVex.android.ui.login.view;

public interface LoginViews {
    interface LoginView {
        void loginReqComplete();

        void loginSuc();

        /**
         * When the request fails, LoginPresenter passes the exception message here as errorCode.
         */
        void loginErrorCode(String errorCode, String errorMsg);

        void hideLoading();
    }

    interface SubmitView {
        void showLoading();

        void hideLoading();

        void submitSuc();

        void submitFailure();

        void error(String errorCode);

        void showToastShort(String msg);
    }

    interface ResetPasswordView {
        void showLoading();

        void hideLoading();

        void setPasswordSuc();

        void showToastShort(String msg);

        void setPasswordFailure(String errorCode);
    }
}
