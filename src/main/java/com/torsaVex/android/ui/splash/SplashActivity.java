/*
 * Runs the start-up sequence. onCreate starts a remote config fetch, fetches the splash screen
 * when no sid is stored, starts the presenter's countdown and, when a login token is kept, asks
 * the server for app config. Every outcome of that request (success, failure or error) ends in
 * onConfigReady. Otherwise onConfigReady is called at once. The presenter then moves on through
 * the SplashView methods goGuidePage, goMainPage or goLoginPage. A push entity passed to start()
 * rides in the intent until goMainPage opens its target.
 */
package com.torsaVex.android.ui.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.torsaVex.android.config.ConfigLoader;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.push.PushEntity;
import com.torsaVex.android.push.PushMessageManager;
import com.torsaVex.android.push.PushRouter;
import com.torsaVex.android.ui.guide.GuideActivity;
import com.torsaVex.android.ui.login.LoginActivity;
import com.torsaVex.android.ui.main.MainActivity;
import com.torsaVex.android.ui.splash.api.SplashScreenApi;
import com.torsaVex.android.ui.splash.bean.AppConfig;
import com.torsaVex.android.ui.splash.presenter.SplashPresenter;
import com.torsaVex.android.ui.splash.view.SplashView;
import com.torsaVex.android.util.AccountStore;

/**
 * 启动页：拉取远程配置和会话，倒计时结束后进入引导页、登录页或主页
 */
public class SplashActivity extends BaseActivity implements SplashView {
    private SplashPresenter splashPresenter;

    /**
     * 点击推送时主页不在，先走启动流程，进入主页后再打开推送的目标页面
     */
    public static void start(Context context, PushEntity entity, String rawData) {
        // The entity and raw data are read back in goMainPage from this same intent.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra(PushMessageManager.FIELD_ENTITY_DATA, entity);
        intent.putExtra(PushMessageManager.FIELD_SOURCE_DATA, rawData);
        // Needed because the caller's context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // The window background is the splash screen, so no content view is set.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashPresenter = new SplashPresenter(this);
        ConfigLoader.fetchRemote();
        // The splash screen is fetched only when no sid is stored; the null argument means no
        // result handler.
        if (TextUtils.isEmpty(AccountStore.getSid())) {
            new SplashScreenApi().fetchSplashScreen(null);
        }
        // The countdown and the config request run at the same time.
        splashPresenter.startCountdown();
        // Without a token no request is sent, and the flow goes straight on to the ready step.
        if (splashPresenter.hasLoginToken()) {
            splashPresenter.requestAppConfig();
        } else {
            splashPresenter.onConfigReady();
        }
    }

    @Override
    public void init() {
    }

    @Override
    public void findViews() {
    }

    @Override
    public void bindListener() {
    }

    @Override
    public void initViewData() {
    }

    @Override
    public void goGuidePage() {
        GuideActivity.start(this);
    }

    @Override
    public void goMainPage() {
        MainActivity.start(this);
        // MainActivity is started first, so the push target opens after the main page has been
        // launched.
        PushEntity entity = (PushEntity) getIntent().getSerializableExtra(PushMessageManager.FIELD_ENTITY_DATA);
        if (entity != null) {
            PushRouter.openPushTarget(this, entity, getIntent().getStringExtra(PushMessageManager.FIELD_SOURCE_DATA), false);
        }
        // Finished so the back key from the main page does not return to the splash.
        finish();
    }

    @Override
    public void goLoginPage() {
        LoginActivity.start(this);
        finish();
    }

    @Override
    public void requestAppConfigSuc(AppConfig config) {
        splashPresenter.onConfigReady();
    }

    @Override
    public void requestAppConfigFailure() {
        // No answer from the server: go on with the session kept from the last start.
        splashPresenter.onConfigReady();
    }

    @Override
    public void requestError(String code) {
        // The server refused the kept token, so the kept session is no longer valid.
        UserSession.getInstance().setSession(null);
        // Goes on like the other outcomes, now without a session.
        splashPresenter.onConfigReady();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it cannot move to another page once the activity is gone.
        splashPresenter.cancelCountdown();
    }
}
