/*
 * Lets the user choose a new password after verification. On creation the token is moved from
 * AccountStore into sessionKey and survives recreation through saved state. The complete button
 * restores the token just before ResetPasswordPresenter sends the new password. The button is
 * enabled only when both fields are non-empty, and a submit requires both to pass
 * PasswordUtils.checkPassword and to match. Success shows a non-cancelable dialog that leads to
 * MainActivity. Back handling is taken over: the title-bar back button is hidden and the key needs
 * a second press.
 */
package com.torsaVex.android.ui.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.torsaVex.android.R;
import com.torsaVex.android.framework.ActivityStack;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.ui.login.presenter.ResetPasswordPresenter;
import com.torsaVex.android.ui.login.view.LoginViews;
import com.torsaVex.android.ui.main.MainActivity;
import com.torsaVex.android.util.AccountStore;
import com.torsaVex.android.util.PasswordUtils;
import com.torsaVex.android.util.ToastUtil;
import com.torsaVex.android.widget.InputItemLayout;
import com.torsaVex.android.widget.InputItemLayoutWithLeftText;

public class SetNewPasswordActivity extends BaseActivity implements LoginViews.ResetPasswordView {
    private InputItemLayoutWithLeftText password1Input;

    private InputItemLayoutWithLeftText password2Input;

    private String password1;

    private String password2;

    private Button completeButton;

    private ResetPasswordPresenter passwordResetPresenter;

    private long lastBackPressTime;

    private Dialog successDialog;

    private String sessionKey;

    public static void start(BaseActivity context, String phoneNum) {
        Intent starter = new Intent(context, SetNewPasswordActivity.class);
        starter.putExtra("phone_num", phoneNum);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_password);
        // The token is moved out of the store while this screen is open and put back only just
        // before the reset request; a screen made again (rotation) takes it from its saved state.
        sessionKey = savedInstanceState != null ? savedInstanceState.getString("session_key") : AccountStore.getToken();
        AccountStore.setToken("");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("session_key", sessionKey);
    }

    @Override
    public void init() {
        setTitle(R.string.set_new_password_title);
        passwordResetPresenter = new ResetPasswordPresenter(this);
        String phone = getIntent().getStringExtra("phone_num");
        passwordResetPresenter.setPhone(phone);
        // With the title-bar back button hidden, onKeyDown's double-press exit is the only way
        // back.
        titleBar.hideBackButton();
    }

    @Override
    public void findViews() {
        password1Input = findView(R.id.password1);
        password2Input = findView(R.id.password2);
        completeButton = findView(R.id.complete);
        password1Input.focusEditText();
    }

    @Override
    public void initViewData() {
        password1Input.setTitleName(R.string.new_password);
        password2Input.setTitleName(R.string.confirm_new_password);
    }

    @Override
    public void bindListener() {
        this.password1Input.setListener(new InputItemLayout.OnTextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                password1 = text;
                updateButtonState();
            }
        });
        this.password2Input.setListener(new InputItemLayout.OnTextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                password2 = text;
                updateButtonState();
            }
        });
        this.completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A mismatch shows a toast. When checkPassword rejects either value, nothing else
                // happens here.
                if(PasswordUtils.checkPassword(password1, SetNewPasswordActivity.this) && PasswordUtils.checkPassword(password2, SetNewPasswordActivity.this)) {
                    if(password1.equals(password2)) {
                        // The token goes back into the store only now, right before the reset
                        // request that reads it.
                        AccountStore.setToken(sessionKey);
                        passwordResetPresenter.resetPassword(password1);
                    }else {
                        showToastShort(R.string.password_different_error);
                    }
                }
            }
        });
    }

    private void showSuccessDialog() {
        // The dialog is built once and reused if success is reported again.
        if (successDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.set_new_password_dialog_title).setMessage(R.string.set_new_password_dialog_msg)
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.start(SetNewPasswordActivity.this);
                        }
                    });
            builder.setCancelable(false);
            successDialog = builder.create();
        }
        successDialog.show();
    }

    private void updateButtonState() {
        if (TextUtils.isEmpty(password1) || TextUtils.isEmpty(password2)) {
            completeButton.setEnabled(false);
        } else {
            completeButton.setEnabled(true);
        }
    }

    @Override
    public void showLoading() {
        showLoading(getString(R.string.loading), true);
    }

    @Override
    public void setPasswordSuc() {
        showSuccessDialog();
    }

    @Override
    public void setPasswordFailure(String code) {
        // Only this failure code logs the account out; any other code leaves the screen open.
        if (code.equals("-8001015")) {
            AccountStore.logout(this);
        }
    }

    @Override
    public void showToastShort(String message) {
        ToastUtil.showToast(this, message);
    }

    // Back exits the app when pressed twice within two seconds
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a press at 5000 ms records the time and toasts. A press at 6500 ms is
            // within 2000 ms (difference 1500), so every stacked activity is finished; a press at
            // 7100 ms instead starts a new window. Back always returns true, so the default
            // handling never runs.
            if ((System.currentTimeMillis() - lastBackPressTime) < 2000) {
                ActivityStack.getInstance().finishAll(true);
            } else {
                lastBackPressTime = System.currentTimeMillis();
                showToastShort(R.string.double_click_exit);
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

}
