/*
 * Drives phone-and-password sign-in. Text listeners keep phoneNum, password and imageCode in step
 * with the fields and enable the login button, and a click hands these values to LoginPresenter. A
 * successful login first asks SplashPresenter for app config, and only that success opens
 * MainActivity. Login error codes either reveal and reload the image-code field, or save login
 * info and request an SMS code through one of two presenters. isLoginCheck records which presenter
 * was used, so requestCodeSuc can open LoginCheckActivity in the matching mode. findViews relies
 * on init having loaded the saved account and password from AccountStore.
 */
package com.torsaVex.android.ui.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torsaVex.android.R;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.ui.login.presenter.ActivatePhonePresenter;
import com.torsaVex.android.ui.login.presenter.LoginPresenter;
import com.torsaVex.android.ui.login.presenter.ValidCodePresenter;
import com.torsaVex.android.ui.login.view.CodeView;
import com.torsaVex.android.ui.login.view.LoginViews;
import com.torsaVex.android.ui.main.MainActivity;
import com.torsaVex.android.ui.splash.api.SplashScreenApi;
import com.torsaVex.android.ui.splash.bean.AppConfig;
import com.torsaVex.android.ui.splash.presenter.SplashPresenter;
import com.torsaVex.android.ui.splash.view.SplashView;
import com.torsaVex.android.util.AccountStore;
import com.torsaVex.android.util.ImageCodeUrl;
import com.torsaVex.android.util.PasswordUtils;
import com.torsaVex.android.util.ToastUtil;
import com.torsaVex.android.widget.InputItemLayout;
import com.torsaVex.android.widget.InputItemLayoutForPhoneNum;
import com.torsaVex.android.widget.InputItemLayoutWithCodeImage;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity
        implements View.OnClickListener, LoginViews.LoginView, CodeView, SplashView {
    private InputItemLayoutForPhoneNum phoneInput;

    private InputItemLayout passwordInput;

    private InputItemLayoutWithCodeImage codeImageInput;

    private View loginButton;

    private TextView forgetPasswordText;

    private LoginPresenter loginPresenter;

    private ActivatePhonePresenter loginCheckPresenter;

    private ValidCodePresenter deviceCheckPresenter;

    private SplashPresenter appConfigPresenter;

    private String phoneNum;

    private String password;

    private String imageCode;

    private boolean isLoginCheck;

    /**
     * Each extra is added only when it is non-empty, so init reads null for an omitted one and
     * then skips both the skip handling and the message dialog.
     */
    public static void start(BaseActivity context, String skipType, String message) {
        Intent starter = new Intent(context, LoginActivity.class);
        if (!TextUtils.isEmpty(skipType)) {
            starter.putExtra("skip_type", skipType);
        }
        if (!TextUtils.isEmpty(message)) {
            starter.putExtra("message", message);
        }
        context.startActivity(starter);
    }

    public static void start(BaseActivity context, String skipType) {
        start(context, skipType, null);
    }

    public static void start(BaseActivity context) {
        start(context, null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // With no stored sid this starts the same splash-screen fetch that the forget-password
        // skip uses, because the image-code URL and that flow both read the sid.
        if(TextUtils.isEmpty(AccountStore.getSid())){
            new SplashScreenApi().fetchSplashScreen(null);
        }
    }

    @Override
    public void init() {
        setTitle(R.string.login);
        loginPresenter = new LoginPresenter(this);
        loginCheckPresenter = new ActivatePhonePresenter(this, this);
        loginCheckPresenter.setCodeSent(true);
        appConfigPresenter = new SplashPresenter(this);
        deviceCheckPresenter = new ValidCodePresenter(this, this);
        deviceCheckPresenter.setCodeSent(true);
        phoneNum = AccountStore.getAccount();
        password = AccountStore.getPwRecord();
        // This runs before findViews, so handleSkipType may only open another screen or toast; it
        // must not touch views.
        handleSkipType(getIntent().getStringExtra("skip_type"));

        String message = getIntent().getStringExtra("message");
        if(!TextUtils.isEmpty(message)) {
            showMessageDialog(message);
        }
    }

    private void handleSkipType(String skipType) {
        if (!TextUtils.isEmpty(skipType)) {
            switch (skipType) {
                case "Skip_Forget_Password":
                    // Without a sid the forget-password skip does not open the next screen; it
                    // starts the fetch and toasts the user to retry.
                    if(TextUtils.isEmpty(AccountStore.getSid())){
                        new SplashScreenApi().fetchSplashScreen(null);
                        ToastUtil.showToast(this, "请稍后重试");
                    }else {
                        DynamicLoginPhoneActivity.start(this, phoneNum, 1);
                    }
                    break;
            }
        }
    }

    @Override
    public void findViews() {
        phoneInput = findView(R.id.phone_num);
        passwordInput = findView(R.id.password);
        codeImageInput = findView(R.id.codeLayout);
        loginButton = findView(R.id.login_btn);
        forgetPasswordText = findView(R.id.forget_password);
        // With a saved account, both fields are filled and the button is enabled directly rather
        // than through the listeners. Focus then moves to the forget-password link instead of an
        // edit field.
        if (!TextUtils.isEmpty(phoneNum)) {
            phoneInput.setContentText(phoneNum);
            passwordInput.setContentText(password);
            loginButton.setEnabled(true);
            requestFocusOn(forgetPasswordText);
        }else {
            phoneInput.focusEditText();
        }
    }

    @Override
    public void initViewData() {
        forgetPasswordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgetPasswordText.getPaint().setAntiAlias(true);
    }

    @Override
    public void bindListener() {
        loginButton.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
        codeImageInput.setRefreshListener(new InputItemLayoutWithCodeImage.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshCodeImage(AccountStore.getSid());
            }
        });
        phoneInput.setListener(new InputItemLayout.OnTextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                phoneNum = text;
                updateLoginButtonState();
                // An 11-character entry, such as a full mobile number, moves focus to the password
                // field.
                if(text.length() == 11) {
                    passwordInput.focusEditText();
                }
                // Any phone edit clears a non-empty password field, so a saved password is not
                // left paired with a changed number.
                if(!TextUtils.isEmpty(password)) {
                    passwordInput.setContentText("");
                }
            }
        });
        passwordInput.setListener(new InputItemLayout.OnTextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                password = text;
                updateLoginButtonState();
            }
        });
        codeImageInput.setListener(new InputItemLayout.OnTextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                imageCode = text;
                updateLoginButtonState();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_password:
                DynamicLoginPhoneActivity.start(this, phoneNum, 1);
                break;
            case R.id.login_btn:
                // Login runs only when the password is non-empty and passes
                // PasswordUtils.checkPassword. The loading indicator stays up until
                // loginErrorCode, requestError or requestAppConfigFailure hides it.
                if(!TextUtils.isEmpty(password) && PasswordUtils.checkPassword(password, this)) {
                    showLoading(getString(R.string.loading), true);
                    loginPresenter.login(phoneNum, password, imageCode);
                }
                break;
        }

    }

    public void showLoading() {
        showLoading(getString(R.string.loading), true);
    }

    @Override
    public void loginSuc() {
        // Login success does not navigate by itself; requestAppConfigSuc opens MainActivity once
        // the config arrives.
        appConfigPresenter.requestAppConfig();
    }

    @Override
    public void loginErrorCode(String code, String msg) {
        hideLoading();
        // The first two codes make the image-code field visible and reload its image; one focuses
        // the field, the other clears it, and both still toast msg. The last two return without a
        // toast. They set isLoginCheck before requestCode because requestCodeSuc reads it to pick
        // the phone source and screen mode.
        switch (code) {
            case "-8001005":
                codeImageInput.setVisibility(View.VISIBLE);
                refreshCodeImage(AccountStore.getSid());
                codeImageInput.focusEditText();
                break;
            case "-8011003":
                codeImageInput.setVisibility(View.VISIBLE);
                refreshCodeImage(AccountStore.getSid());
                codeImageInput.clearContent();
                break;
            case "-8001013":
                isLoginCheck = true;
                loginPresenter.saveLoginInfo();
                loginCheckPresenter.setPhone(phoneNum);
                loginCheckPresenter.requestCode();
                return;
            case "-8001009":
                isLoginCheck = false;
                loginPresenter.saveLoginInfo();
                deviceCheckPresenter.setPhone(phoneNum);
                deviceCheckPresenter.requestCode();
                return;
        }
        ToastUtil.showToast(this, msg);
    }

    @Override
    public void loginReqComplete() {
    }

    private void refreshCodeImage(String sessionKey) {
        String url = ImageCodeUrl.buildImageCodeUrl(sessionKey);
        codeImageInput.loadCode(url);
    }

    private void updateLoginButtonState() {
        // Example: phone "13812345678" and password "abc" enable the button while the image-code
        // field is hidden. Once that field is shown, imageCode must also be non-empty.
        if (TextUtils.isEmpty(phoneNum) || password == null || password.length() == 0) {
            loginButton.setEnabled(false);
        } else {
            if(codeImageInput.getVisibility() == View.VISIBLE) {
                loginButton.setEnabled(!TextUtils.isEmpty(imageCode));
            }else {
                loginButton.setEnabled(true);
            }
        }
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setCancelable(false);
        builder.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The config presenter's countdown is cancelled here so it does not outlive the screen.
        appConfigPresenter.cancelCountdown();
    }

    @Override
    public void networkError() {

    }

    @Override
    public void startRequest() {

    }

    @Override
    public void requestCodeSuc(String content) {
        // In login-check mode the phone comes from the presenter. In device-check mode it is read
        // from data.phone in the response JSON. If the content is empty or the JSON fails to
        // parse, phone stays null and LoginCheckActivity still starts.
        String phone = null;
        if (isLoginCheck) {
            phone = loginCheckPresenter.getPhone();
        } else {
            if (!TextUtils.isEmpty(content)) {
                try {
                    phone = new JSONObject(content).optJSONObject("data").optString("phone");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        LoginCheckActivity.start(this, phone, isLoginCheck);
    }

    @Override
    public void requestError(String msg) {
        // Only the loading indicator is cleared; no message is shown for this error.
        hideLoading();
    }


    @Override
    public void updateTime(int sec) {

    }

    @Override
    public void timeUp() {

    }

    @Override
    public void requestSMSCodeFailure(String code, String message) {
        ToastUtil.showToast(this, message);
    }

    @Override
    public void requestAppConfigSuc(AppConfig appConfig) {
        hideSoftInput();
        MainActivity.start(this);
    }

    @Override
    public void requestAppConfigFailure() {
        hideLoading();
    }

    @Override
    public void goLoginPage() {
    }

    @Override
    public void goGuidePage() {

    }

    @Override
    public void goMainPage() {
    }

    private void requestFocusOn(View v) {
        // Making the view focusable, including in touch mode, lets a plain TextView take focus
        // away from the edit fields.
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On request code 1 with RESULT_OK, the image code is reloaded from the current sid and
        // any typed code is cleared.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            refreshCodeImage(AccountStore.getSid());
            codeImageInput.clearContent();
        }
    }
}
