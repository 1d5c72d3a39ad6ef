/*
 * Base for screens that fill in an SMS verification code automatically. A receiver created in init
 * is registered for incoming SMS while the screen is started and unregistered when it stops. Codes
 * it delivers reach receiveMsg only while the top activity in ActivityStack is a BaseSMSActivity.
 */
package com.torsaVex.android.ui.login;

import android.app.Activity;
import android.content.IntentFilter;

import com.torsaVex.android.framework.ActivityStack;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.framework.SMSReceiver;

/**
 * 处理短信验证码接收的Activity
 */
public abstract class BaseSMSActivity extends BaseActivity {
    private SMSReceiver smsReceiver;

    @Override
    public void init() {
        smsReceiver = new SMSReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerSmsReceiver();
    }

    private void registerSmsReceiver() {
        // 注册 短信接收 监听
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Highest priority, so this receiver is ordered first among the receivers for the
        // broadcast.
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(smsReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //取消注册 短信接收 监听
        unregisterReceiver(smsReceiver);
    }

    @Override
    public void bindListener() {
        // Subclasses that override bindListener must call super, or this listener is never set.
        smsReceiver.setListener(new SMSReceiver.CodeListener() {
            @Override
            public void onCodeReceived(String code) {
                Activity top = ActivityStack.getInstance().getTopActivity();
                if (top instanceof BaseSMSActivity) {
                    receiveMsg(code);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        smsReceiver.setListener(null);
    }

    /**
     * 接收到验证码之后的处理
     *
     * @param msg 验证码
     */
    public abstract void receiveMsg(String msg);
}
