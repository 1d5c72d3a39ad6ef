/*
 * Builds and sends the login-related requests: each method stores its arguments as named
 * parameters with the inherited put, then hands an endpoint path and the caller's callback to the
 * inherited post. Results reach the caller only through that callback. Only userLogin changes a
 * value before sending it.
 */
package com.torsaVex.android.ui.login.model;

import com.torsaVex.android.framework.RequestParams;
import com.torsaVex.android.ui.callback.ResultCallback;
import com.torsaVex.android.util.PasswordUtils;

public class LoginApi extends RequestParams {
    public void userLogin(String account, String password, String imageCode,
                          ResultCallback callback) {
        // The password is encrypted here, so callers pass the value as typed; LoginPresenter
        // relies on this when autoLogin replays its stored record.
        String encryptedPassword = PasswordUtils.encryptPassword(password);
        put("account", account);
        put("password", encryptedPassword);
        put("imageCode", imageCode);
        post("login/userLogin.do", callback);
    }

    public void sendDynamicMessageCode(String phone, String imageCode,
                                       ResultCallback callback) {
        put("phone", phone);
        put("imageCode", imageCode);
        post("login/sendDynamicMessageCode.do", callback);
    }

    public void dynamicLogin(String messageCode, String phone, ResultCallback callback) {
        put("messageCode", messageCode);
        put("phone", phone);
        post("login/dynamicLogin.do", callback);
    }

    /**
     * Unlike userLogin, this sends the password unchanged, so the caller must encrypt it first, as
     * ResetPasswordPresenter does.
     */
    public void dynamicLoginResetPwd(String password, ResultCallback callback) {
        put("password", password);
        post("login/dynamicLoginResetPwd.do", callback);
    }

    public void activatePhone(String messageCode, String phone, ResultCallback callback) {
        put("messageCode", messageCode);
        put("phone", phone);
        post("login/activatePhone.do", callback);
    }

    public void sendActivatePhoneMessageCode(String phone, ResultCallback callback) {
        put("phone", phone);
        post("login/sendActivatePhoneMessageCode.do", callback);
    }

    /**
     * Sends no parameters of its own.
     */
    public void sendValidMessageCode(ResultCallback callback) {
        post("login/sendValidMessageCode.do", callback);
    }

    public void loginValidate(String messageCode, ResultCallback callback) {
        put("messageCode", messageCode);
        post("login/loginValidate.do", callback);
    }
}
