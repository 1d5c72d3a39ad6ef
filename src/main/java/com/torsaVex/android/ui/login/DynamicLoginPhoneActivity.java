/*
 * First step of code login: collects a phone number and an image code, then either requests an SMS
 * code or goes straight to the code screen. Text listeners keep phoneNum and imgCode in fields and
 * enable the get-code button only when both are non-empty. DynamicLoginPresenter decides whether a
 * new code is needed and reports the request outcome through the CodeView callbacks. The image
 * code is reloaded from a sid-based URL after a successful request, after certain failures, and
 * when the code screen returns RESULT_OK under request code 1. Leaving by back or the title bar
 * always returns RESULT_OK.
 */
package com.torsaVex.android.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.torsaVex.android.R;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.ui.login.presenter.DynamicLoginPresenter;
import com.torsaVex.android.ui.login.view.CodeView;
import com.torsaVex.android.util.AccountStore;
import com.torsaVex.android.util.ImageCodeUrl;
import com.torsaVex.android.util.ToastUtil;
import com.torsaVex.android.widget.InputItemLayout;
import com.torsaVex.android.widget.InputItemLayoutWithCodeImage;

/**
 * 输入手机和图片验证码页
 */
public class DynamicLoginPhoneActivity extends BaseActivity implements CodeView {
    private InputItemLayout phoneInput;
    private InputItemLayoutWithCodeImage codeInput;
    private View getCodeButton;

    /**
     * Set only by the text listeners. The intent prefill in initViewData uses a local variable, so
     * its value reaches this field only if setContentText triggers the listener.
     */
    private String phoneNum;
    private String imgCode;

    private DynamicLoginPresenter loginPresenter;

    /**
     * phone_num is omitted when empty. The caller gets the result under requestCode.
     */
    public static void start(BaseActivity activity, String phone, int requestCode) {
        Intent i = new Intent(activity, DynamicLoginPhoneActivity.class);
        if (!TextUtils.isEmpty(phone)) {
            i.putExtra("phone_num", phone);
        }
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_login_phone);
    }

    @Override
    public void init() {
        setTitle(R.string.find_password);
        loginPresenter = new DynamicLoginPresenter(this, this);
    }

    @Override
    public void findViews() {
        phoneInput = findView(R.id.phone_num);
        codeInput = findView(R.id.codeLayout);
        getCodeButton = findView(R.id.get_code);
    }

    @Override
    public void initViewData() {
        // The image code loads first, built from the current sid. A prefilled number is accepted
        // only at exactly 11 characters; any other length leaves the field empty.
        codeInput.loadCode(ImageCodeUrl.buildImageCodeUrl(AccountStore.getSid()));
        String phoneNum = getIntent().getStringExtra("phone_num");
        if (phoneNum != null && phoneNum.length() == 11) {
            phoneInput.setContentText(phoneNum);
        }
    }

    @Override
    public void bindListener() {
        titleBar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithResult();
            }
        });
        phoneInput.setListener(new InputItemLayout.OnTextChangeListener() {
            @Override
            public void onTextChanged(String s) {
                phoneNum = s;
                updateGetCodeButton();
                // The button state is updated on every change, but focus moves to the image code
                // field only when the length reaches exactly 11.
                if (s.length() == 11) {
                    codeInput.focusEditText();
                }
            }
        });

        codeInput.setListener(new InputItemLayout.OnTextChangeListener() {
            @Override
            public void onTextChanged(String s) {
                imgCode = s;
                updateGetCodeButton();
            }
        });

        codeInput.setRefreshListener(new InputItemLayoutWithCodeImage.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The URL is built from the sid at tap time.
                String url = ImageCodeUrl.buildImageCodeUrl(AccountStore.getSid());
                codeInput.loadCode(url);
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter gets the phone and image code as typed now, before either branch
                // uses it.
                loginPresenter.setPhoneAndCode(phoneNum, imgCode);

                // Without a code sent to this phone in the last 30 s a new code is requested, and the
                // code screen opens after success; otherwise the code screen opens directly.
                boolean validCode = loginPresenter.needsNewCode("dynamic_login_code_time_record", phoneNum);
                if (validCode) {
                    loginPresenter.requestCode();
                } else {
                    // Request code 1 must match the check in onActivityResult, so a RESULT_OK
                    // return from this screen refreshes the image code.
                    DynamicLoginMessageCodeActivity.start(DynamicLoginPhoneActivity.this,
                            loginPresenter.getPhone(), imgCode, 1);
                }
            }
        });
    }


    private void updateGetCodeButton() {
        if (TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(imgCode)) {
            getCodeButton.setEnabled(false);
        } else {
            getCodeButton.setEnabled(true);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the code screen, which it sends on error -8001015 or request failure
        // -8011003, clears the typed image code and loads a new one. Other results or request
        // codes leave the form unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            codeInput.clearContent();
            codeInput.loadCode(ImageCodeUrl.buildImageCodeUrl(AccountStore.getSid()));
        }

    }

    @Override
    public void requestCodeSuc(String msg) {
        hideLoading();
        DynamicLoginMessageCodeActivity.start(this, loginPresenter.getPhone(), imgCode, 1);
        codeInput.loadCode(ImageCodeUrl.buildImageCodeUrl(AccountStore.getSid()));
        codeInput.clearContent();
    }

    @Override
    public void requestSMSCodeFailure(String code, String msg) {
        hideLoading();
        if (!TextUtils.isEmpty(code)) {
            switch (code) {
                case "-8011003":
                    codeInput.loadCode(ImageCodeUrl.buildImageCodeUrl(AccountStore.getSid()));
                    codeInput.clearContent();
                    break;
                case "-8011002":
                    codeInput.loadCode(ImageCodeUrl.buildImageCodeUrl(AccountStore.getSid()));
                    codeInput.clearContent();
                    break;
                case "-8001006":
                    codeInput.loadCode(ImageCodeUrl.buildImageCodeUrl(AccountStore.getSid()));
                    codeInput.clearContent();
                    break;
            }
        }
        ToastUtil.showToast(this, msg);
    }

    @Override
    public void startRequest() {
        String msg = getString(R.string.loading);
        showLoading(msg, true);
    }

    @Override
    public void networkError() {
        // Only dismisses the loading dialog; no message is shown.
        hideLoading();
    }

    /**
     * The countdown and timeUp callbacks do nothing on this screen; the code screen shows the
     * countdown.
     */
    @Override
    public void updateTime(int s) {
    }

    /**
     * Back also goes through closeWithResult, so the caller receives RESULT_OK however the user
     * leaves this screen.
     */
    @Override
    public void onBackPressed() {
        closeWithResult();
    }

    @Override
    public void timeUp() {
    }

    private void closeWithResult() {
        setResult(RESULT_OK);
        finish();
    }

}
