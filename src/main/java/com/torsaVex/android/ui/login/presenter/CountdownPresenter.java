/*
 * Drives an SMS code screen: requestCode sends through the subclass's sendCode and reports the
 * outcome to the view, and on success calls onCodeSent, which may start the 30-second countdown.
 * Countdown ticks are Handler messages handled in handleMessage, one per second.
 * resumeOrRequestCode and needsNewCode judge from a stored send time and the stored SMS phone
 * whether an earlier code is still live.
 */
package com.torsaVex.android.ui.login.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torsaVex.android.ui.callback.ResultCallback;
import com.torsaVex.android.ui.login.model.LoginApi;
import com.torsaVex.android.ui.login.view.CodeView;
import com.torsaVex.android.util.AccountStore;
import com.torsaVex.android.util.PrefsHelper;

/**
 * 短信校验页面：带有倒计时功能
 */
public abstract class CountdownPresenter implements Handler.Callback {
    private int remainingSeconds;
    protected CodeView view;
    protected LoginApi model;
    private Handler handler;
    protected Context context;

    public CountdownPresenter(Context context, CodeView view) {
        this.context = context;
        this.view = view;
        model = new LoginApi();
        // Handler(this) binds to the Looper of the constructing thread, so the presenter must be
        // built on a thread that has one.
        handler = new Handler(this);
    }

    public void requestCode() {
        sendCode(new ResultCallback() {
            @Override
            public void onStart() {
                view.startRequest();
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(Exception e) {
                view.networkError();
            }

            @Override
            public void onResponse(String code, String msg) {
                view.requestSMSCodeFailure(code, msg);
            }

            @Override
            public void onSuccess(String response) {
                onCodeSent();
                view.requestCodeSuc(response);
            }
        });
    }

    public abstract void onCodeSent();

    public void startCountdown() {
        startTimer(REQUEST_CODE_INTERVAL);
    }

    private static final int REQUEST_CODE_INTERVAL = 30;
    private static final int TIME_START = 0x01;
    private static final int TIME_COUNT = 0x02;

    private void startTimer(int seconds) {
        // Clearing all pending messages first stops any earlier countdown, so two timers never
        // tick together.
        handler.removeCallbacksAndMessages(null);
        Message message = Message.obtain();
        message.what = TIME_START;
        message.arg1 = seconds;
        handler.sendMessage(message);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case TIME_START:
                remainingSeconds = msg.arg1;
                handler.sendEmptyMessage(TIME_COUNT);
                break;
            case TIME_COUNT:
                // Example: startTimer(30) shows 30, 29 and so on down to 1 at one-second steps,
                // and the tick after showing 1 finds zero and calls timeUp.
                if (remainingSeconds > 0) {
                    view.updateTime(remainingSeconds);
                    remainingSeconds--;
                    handler.sendEmptyMessageDelayed(TIME_COUNT, 1000);
                } else {
                    view.timeUp();
                }
                break;
        }
        return false;
    }

    public abstract void sendCode(ResultCallback callback);

    public void stopCountdown() {
        handler.removeCallbacksAndMessages(null);
    }


    public void resumeOrRequestCode(String keyName, String phone) {
        int elapsed = elapsedSeconds(keyName);
        String smsPhone = AccountStore.getSmsPhone();
        // A phone that differs from the last one sent to forces a new code; if either value is
        // empty, this test is skipped and the time check decides.
        if (!TextUtils.isEmpty(smsPhone) && !TextUtils.isEmpty(phone)
                && !phone.trim().equals(smsPhone.trim())) {
            requestCode();
        } else if (elapsed < 0 || elapsed > REQUEST_CODE_INTERVAL) {
            requestCode();
        } else {
            // Example: a code sent 12 s ago gives remaining 18, and the countdown resumes from 18;
            // at exactly 30 s elapsed, nothing is started.
            int remaining = REQUEST_CODE_INTERVAL - elapsed;
            if (remaining > 0) {
                startTimer(remaining);
            }
        }
    }

    public boolean needsNewCode(String keyName, String phone) {
        int elapsed = elapsedSeconds(keyName);
        String smsPhone = AccountStore.getSmsPhone();

        // Stricter than resumeOrRequestCode: an empty phone or an empty stored SMS phone on its
        // own means a new code is needed.
        return TextUtils.isEmpty(phone) || TextUtils.isEmpty(smsPhone)
                || !phone.trim().equals(smsPhone.trim())
                || elapsed < 0 || elapsed > REQUEST_CODE_INTERVAL;
    }

    private int elapsedSeconds(String key) {
        // A null key or a missing record counts as time 0, which gives an elapsed value far above
        // 30, so a new code is due; a record in the future gives a negative value, which is also
        // treated as stale.
        long timeRecord = key == null ? 0L : PrefsHelper.getLong(context, key, 0L);
        return (int) ((System.currentTimeMillis() - timeRecord) / 1000);
    }
}
