package com.torsaVex.android.ui.splash.view;

import com.torsaVex.android.ui.splash.bean.AppConfig;

/**
 * 介绍：SplashView
 */

public interface SplashView {
    //跳转到引导页
    void goGuidePage();

    //跳转到Main页
    void goMainPage();

    //跳转到登录页
    void goLoginPage();

    //请求配置信息成功
    void requestAppConfigSuc(AppConfig config);

    //请求配置信息失败
    void requestAppConfigFailure();

    //请求错误
    void requestError(String code);
}
