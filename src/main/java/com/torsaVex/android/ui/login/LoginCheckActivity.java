/*
 * Runs the SMS-code step after a login that needs extra checking. The intent's isLoginCheck picks
 * whether ActivatePhonePresenter or ValidCodePresenter sends and counts down the code, and only
 * that presenter is created. The code widget reports button presses, typed text and received
 * messages, and LoginSubmitPresenter submits the code; success opens MainActivity. The CodeView
 * callbacks (startRequest, updateTime, timeUp and the failure calls) drive the state of the
 * widget's request button.
 */
package com.torsaVex.android.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torsaVex.android.R;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.ui.login.presenter.ActivatePhonePresenter;
import com.torsaVex.android.ui.login.presenter.LoginSubmitPresenter;
import com.torsaVex.android.ui.login.presenter.ValidCodePresenter;
import com.torsaVex.android.ui.login.view.CodeView;
import com.torsaVex.android.ui.login.view.LoginViews;
import com.torsaVex.android.ui.main.MainActivity;
import com.torsaVex.android.util.ToastUtil;
import com.torsaVex.android.widget.MessageCodeLayout;

public class LoginCheckActivity extends BaseSMSActivity implements LoginViews.SubmitView, CodeView {
    private String phoneNum;

    private TextView phoneNoteText;

    private MessageCodeLayout messageCodeLayout;

    private View completeView;

    private TextView noteText;

    private ActivatePhonePresenter loginCheckPresenter;

    private ValidCodePresenter deviceCheckPresenter;

    private LoginSubmitPresenter checkCodePresenter;

    private String verifyCode;

    private boolean isLoginCheck;

    public static void start(BaseActivity context, String phoneNum, boolean isLoginCheck) {
        Intent starter = new Intent(context, LoginCheckActivity.class);
        starter.putExtra("phone_num", phoneNum);
        starter.putExtra("login_check_state", isLoginCheck);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_check);
    }

    @Override
    public void init() {
        super.init();
        phoneNum = getIntent().getStringExtra("phone_num");
        isLoginCheck = getIntent().getBooleanExtra("login_check_state", false);
        // Only the selected presenter is non-null, so each later use branches on isLoginCheck in
        // the same way.
        if (isLoginCheck) {
            loginCheckPresenter = new ActivatePhonePresenter(this, this);
            loginCheckPresenter.setPhone(phoneNum);
            setTitle(R.string.login_check_title);
        } else {
            deviceCheckPresenter = new ValidCodePresenter(this, this);
            deviceCheckPresenter.setPhone(phoneNum);
            setTitle(R.string.device_check_title);
        }
        checkCodePresenter = new LoginSubmitPresenter(this);
    }

    @Override
    public void findViews() {
        phoneNoteText = findView(R.id.phone_note);
        completeView = findView(R.id.complete);
        messageCodeLayout = findView(R.id.message_code);
        noteText = findView(R.id.note);
    }

    @Override
    public void initViewData() {
        if (isLoginCheck) {
            // The countdown starts at once because LoginActivity requested the code before opening
            // this screen.
            loginCheckPresenter.startCountdown();
            noteText.setText(R.string.login_check_note);
        } else {
            deviceCheckPresenter.startCountdown();
            noteText.setText(R.string.device_check_note);
        }
        phoneNoteText.setText(String.format(getString(R.string.check_phone_note_phone),
                formatPhoneNumber(phoneNum)));
        messageCodeLayout.setEditTextHideTxt(R.string.please_input_sms_code);
        messageCodeLayout.requestEditFocus();
    }

    /**
     * A null input gives "". An 11-character number gets spaces after its third and seventh
     * characters; inserting at 7 first keeps index 3 valid, so "13812345678" becomes "138 1234
     * 5678". Other lengths are returned unchanged.
     */
    private static String formatPhoneNumber(String rawPhoneNumber) {
        StringBuilder builder = new StringBuilder(rawPhoneNumber == null ? "" : rawPhoneNumber);
        if (rawPhoneNumber != null && rawPhoneNumber.length() == 11) {
            builder.insert(7, " ").insert(3, " ");
        }
        return builder.toString();
    }

    @Override
    public void bindListener() {
        super.bindListener();
        messageCodeLayout.setBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoginCheck) {
                    loginCheckPresenter.requestCode();
                } else {
                    deviceCheckPresenter.requestCode();
                }
            }
        });
        messageCodeLayout.setOnEditContentListener(new MessageCodeLayout.EditContentListener() {
            @Override
            public void onContentChanged(String content) {
                verifyCode = content;
                // The complete button is usable only while some code has been typed.
                completeView.setEnabled(!TextUtils.isEmpty(verifyCode));
            }
        });

        completeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });
    }


    // 点了下一步
    private void submitCode() {
        showLoading();
        // In login-check mode the phone is submitted with the code; device check sends only the
        // code.
        if (isLoginCheck) {
            checkCodePresenter.submitActivatePhone(verifyCode, phoneNum);
        } else {
            checkCodePresenter.submitLoginValidate(verifyCode);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isLoginCheck) {
            loginCheckPresenter.stopCountdown();
        } else {
            deviceCheckPresenter.stopCountdown();
        }
    }

    @Override
    public void showLoading() {
        showLoading(getString(R.string.loading), true);
    }

    @Override
    public void submitSuc() {
        MainActivity.start(this);
    }

    @Override
    public void error(String code) {
        // Only this code clears the typed SMS code; every other code is ignored here.
        if (code != null && code.equals("-8001007")){
            messageCodeLayout.clearEditText();
        }
    }

    @Override
    public void submitFailure() {

    }

    @Override
    public void showToastShort(String message) {
        ToastUtil.showToast(this, message);
    }

    @Override
    public void requestCodeSuc(String content) {
        messageCodeLayout.finishRequest();
    }

    @Override
    public void requestSMSCodeFailure(String code, String msg) {
        // finishRequest runs on success, failure and network error alike, so the request button
        // leaves its in-progress state in each case.
        messageCodeLayout.finishRequest();
        showToastShort(msg);
    }

    @Override
    public void startRequest() {
        messageCodeLayout.startRequest();
    }

    @Override
    public void networkError() {
        messageCodeLayout.finishRequest();
    }

    @Override
    public void updateTime(int sec) {
        messageCodeLayout.showCountdown(sec);
    }

    @Override
    public void timeUp() {
        messageCodeLayout.resetRequestButton();
    }

    @Override
    public void receiveMsg(String msg) {
        // The field is replaced by the given text, and submission happens at once without the user
        // pressing complete.
        messageCodeLayout.clearEditText();
        messageCodeLayout.setEditText(msg);
        submitCode();
    }
}
