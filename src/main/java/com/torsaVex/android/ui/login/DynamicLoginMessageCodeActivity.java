/*
 * Second step of code login: the user enters an SMS code for the phone number passed from the
 * previous screen, either by typing it or through the SMS receiver. DynamicLoginPresenter sends
 * codes and drives the resend countdown through the CodeView callbacks. LoginSubmitPresenter
 * submits the phone and code and answers through the SubmitView callbacks. On success
 * SetNewPasswordActivity opens. Some error codes return RESULT_OK, and the phone screen reacts by
 * loading a new image code.
 */
package com.torsaVex.android.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torsaVex.android.R;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.ui.login.presenter.DynamicLoginPresenter;
import com.torsaVex.android.ui.login.presenter.LoginSubmitPresenter;
import com.torsaVex.android.ui.login.view.CodeView;
import com.torsaVex.android.ui.login.view.LoginViews;
import com.torsaVex.android.util.ToastUtil;
import com.torsaVex.android.widget.MessageCodeLayout;

/**
 * 动态登入的验证码页
 */
public class DynamicLoginMessageCodeActivity extends BaseSMSActivity implements LoginViews.SubmitView, CodeView {

    private MessageCodeLayout messageCodeLayout;
    private Button completeButton;
    private TextView noteView;

    private String smsCode;
    private String phoneNum;
    private String imgCode;

    private DynamicLoginPresenter dynamicLoginPresenter;
    private LoginSubmitPresenter messageCodePresenter;

    /**
     * phone_num is omitted when empty, but img_code is always put, even when null. The caller gets
     * the result under requestCode.
     */
    public static void start(BaseActivity activity, String phone, String imgCode, int requestCode) {
        Intent i = new Intent(activity, DynamicLoginMessageCodeActivity.class);
        if (!TextUtils.isEmpty(phone)) {
            i.putExtra("phone_num", phone);
        }
        i.putExtra("img_code", imgCode);
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_login_code);
    }

    @Override
    public void init() {
        // super.init creates the SMS receiver. Skipping it would leave the base bindListener,
        // called below, working on a null receiver.
        super.init();
        setTitle(R.string.find_password);
        phoneNum = getIntent().getStringExtra("phone_num");
        imgCode = getIntent().getStringExtra("img_code");
        dynamicLoginPresenter = new DynamicLoginPresenter(this, this);
        messageCodePresenter = new LoginSubmitPresenter(this);
    }

    @Override
    public void findViews() {
        messageCodeLayout = findView(R.id.message_code);
        completeButton = findView(R.id.complete);
        noteView = findView(R.id.note);
    }

    @Override
    public void initViewData() {
        messageCodeLayout.setEditTextHideTxt(R.string.please_input_sms_code);
        noteView.setText(String.format(getString(R.string.check_phone_note_phone), formatPhone(phoneNum)));
        messageCodeLayout.requestEditFocus();

        //保存手机号和验证码
        dynamicLoginPresenter.setPhoneAndCode(phoneNum, imgCode);
        //记录时间
        dynamicLoginPresenter.resumeOrRequestCode("dynamic_login_code_time_record", phoneNum);
    }

    /**
     * Splits an 11-character number into 3-4-4 groups. Inserting at 7 first keeps index 3 valid
     * for the second insert. Example: "12345678901" becomes "123 4567 8901". Null gives "", and
     * other lengths are returned unchanged.
     */
    private static String formatPhone(String num) {
        StringBuilder builder = new StringBuilder(num != null ? num : "");
        if (num != null && num.length() == 11) {
            builder.insert(7, " ").insert(3, " ");
        }
        return builder.toString();
    }


    @Override
    public void bindListener() {
        // Keeps the base class's SMS listener, which feeds receiveMsg.
        super.bindListener();
        messageCodeLayout.setBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dynamicLoginPresenter.requestCode();
            }
        });
        messageCodeLayout.setOnEditContentListener(new MessageCodeLayout.EditContentListener() {
            @Override
            public void onContentChanged(String code) {
                // smsCode mirrors the field, so the complete button is enabled only for non-empty
                // input and submit sends the latest text.
                smsCode = code;
                updateCompleteButton();
            }
        });
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageCodePresenter.submitDynamicLogin(phoneNum, smsCode);
            }
        });
    }

    private void updateCompleteButton() {
        completeButton.setEnabled(!TextUtils.isEmpty(smsCode));
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void submitSuc() {
        SetNewPasswordActivity.start(this, phoneNum);
    }

    @Override
    public void submitFailure() {
    }

    @Override
    public void error(String code) {
        if (code == null)
            return;
        switch (code) {
            case "-8001015":
                setResult(RESULT_OK);
                finish();
                break;
            case "-8001007":
                messageCodeLayout.clearEditText();
                break;
        }
    }

    @Override
    public void receiveMsg(String msg) {
        // Any typed text is cleared before the received code is filled in.
        messageCodeLayout.clearEditText();
        messageCodeLayout.setEditText(msg);
    }

    @Override
    public void showToastShort(String msg) {
        ToastUtil.showToast(this, msg);
    }

    @Override
    public void requestCodeSuc(String msg) {
        messageCodeLayout.finishRequest();
    }

    @Override
    public void requestSMSCodeFailure(String code, String msg) {
        // The code layout's request state is ended on every failure before the code is checked.
        // -8011003 shows a fixed message and closes with RESULT_OK; any other failure shows the
        // server message.
        messageCodeLayout.finishRequest();
        if (!TextUtils.isEmpty(code) && code.equals("-8011003")) {
            showToastShort(R.string.long_time_stay);
            setResult(RESULT_OK);
            finish();
        } else {
            showToastShort(msg);
        }
    }

    @Override
    public void startRequest() {
        messageCodeLayout.startRequest();
    }

    @Override
    public void networkError() {
    }

    /**
     * s is handed straight to the layout's countdown display; timeUp restores the request button
     * when the countdown ends.
     */
    @Override
    public void updateTime(int s) {
        messageCodeLayout.showCountdown(s);
    }

    @Override
    public void timeUp() {
        messageCodeLayout.resetRequestButton();
    }
}
