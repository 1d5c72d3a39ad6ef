/*
 * Drives the splash screen by racing a short countdown on a Handler bound to the constructing
 * thread's looper against the app-config request. handleMessage advances countdownCount, and
 * onConfigReady sets configReady; both end in tryNavigate, which needs both conditions, so
 * whichever finishes last performs the jump. A successful config reply is stored in the user
 * session, binds the push alias to the member id, saves a positive token expiry and is then passed
 * to the view.
 */
package com.torsaVex.android.ui.splash.presenter;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talreren.push.PushRegistry;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.framework.ZAApplication;
import com.torsaVex.android.tracking.EventTracker;
import com.torsaVex.android.ui.callback.ResultCallback;
import com.torsaVex.android.ui.splash.bean.AppConfig;
import com.torsaVex.android.ui.splash.api.AppConfigApi;
import com.torsaVex.android.ui.splash.view.SplashView;
import com.torsaVex.android.util.AccountStore;

/**
 * 介绍：SplashPresenter
 */

public class SplashPresenter implements Handler.Callback {

    private SplashView splashView;

    /**
     * This is the number of ticks before the countdown counts as finished. With 2, the first tick
     * runs at once and the second arrives 1000 ms later, so the countdown lasts about one second.
     */
    private int requiredCount = 2;
    private int countdownCount;//计数
    private boolean configReady = false;//服务器返回
    private AppConfigApi appConfigApi = new AppConfigApi();
    private Handler handler = new Handler(this);

    public SplashPresenter(SplashView splashView) {
        this.splashView = splashView;
    }

    public boolean hasLoginToken() {
        return !TextUtils.isEmpty(AccountStore.getToken());
    }

    /**
     * Each message with what == 1 adds one to countdownCount, then either re-posts itself a second
     * later or ends the countdown. Returning false also lets the Handler run its own
     * handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                countdownCount++;
                if (countdownCount < requiredCount) {
                    handler.sendEmptyMessageDelayed(1, 1000);
                } else {
                    onCountdownFinished();
                }
                break;
            default:
                break;
        }
        return false;
    }

    public void startCountdown() {
        handler.sendEmptyMessage(1);
    }

    /**
     * Marks the server side as ready. Navigation happens here only if the countdown has already
     * reached requiredCount; otherwise the final tick performs it.
     */
    public void onConfigReady() {
        configReady = true;
        tryNavigate();
    }

    public void requestAppConfig() {
        appConfigApi.fetchAppConfig(new ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String json) {
                AppConfig config = new AppConfig(json);
                UserSession.getInstance().setSession(config);
                // memberId is 0 when the reply had no usable data, and the alias is then "0".
                PushRegistry.getProvider().bindAlias(ZAApplication.getContext(), String.valueOf(config.memberId));
                saveTokenExpiredDay(config.tokenExpiredDay);
                splashView.requestAppConfigSuc(config);
                EventTracker.getInstance().trackEvent("登录人数", null, 0, AccountStore.getDeviceAlias());
            }

            @Override
            public void onFailure(Exception e) {
                splashView.requestAppConfigFailure();
            }

            @Override
            public void onResponse(String code, String message) {
                // Carries a server-level error code, unlike onFailure, which carries a transport
                // exception.
                splashView.requestError(code);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Removes every pending message, so no queued tick arrives and the countdown can no longer
     * trigger tryNavigate.
     */
    public void cancelCountdown() {
        handler.removeCallbacksAndMessages(null);
    }

    private void onCountdownFinished() {
        tryNavigate();
    }

    //计时结束且接口已返回，跳转到对应页面
    private synchronized void tryNavigate() {
        // Both conditions must hold. The first of the two callers returns without doing anything,
        // and the second one navigates.
        if (configReady && countdownCount >= requiredCount) {
            if (UserSession.getInstance().getSession() != null) {
                //已经登录，直接进入主页
                splashView.goMainPage();
            } else {
                //尚未登录
                boolean hasLoginToken = hasLoginToken();
                // This reduces to: a stored token or a non-empty saved account leads to the login
                // page, and only when both are empty does the guide page open.
                if (hasLoginToken || (!hasLoginToken && !TextUtils.isEmpty(AccountStore.getAccount()))) {
                    //有登录凭证或账号，跳登录页
                    splashView.goLoginPage();
                } else {
                    splashView.goGuidePage();
                }
            }
        }
    }

    /**
     * Non-positive values are ignored, so a missing field (parsed as 0) does not overwrite the
     * stored expiry.
     */
    private void saveTokenExpiredDay(int tokenExpiredDayLatest) {
        if (tokenExpiredDayLatest > 0) {
            AccountStore.setTokenExpiredDayLatest(tokenExpiredDayLatest);
        }
    }

}
