/*
 * Static helpers for moving between screens. They send broadcasts for the unread badge and the
 * upgrade button through LocalBroadcastManager, store credentials, open web pages, close screens,
 * label the network type, and run the login and logout paths. loginAndEnter chains two
 * asynchronous requests, login and then app config; on success it stores the session, binds the
 * push alias and opens the main screen. openGuide goes the other way: it starts the guide screen
 * and clears cookies, token and session.
 */
package com.torsaVex.android.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.talreren.push.PushRegistry;
import com.torsaVex.android.ui.callback.ResultCallback;
import com.torsaVex.android.device.util.DeviceInfo;
import com.torsaVex.android.api.header.HeaderBuilder;
import com.torsaVex.android.tracking.EventTracker;
import com.torsaVex.android.ui.guide.GuideActivity;
import com.torsaVex.android.ui.html.BaseHtmlActivity;
import com.torsaVex.android.ui.login.LoginActivity;
import com.torsaVex.android.ui.login.model.LoginApi;
import com.torsaVex.android.ui.main.MainActivity;
import com.torsaVex.android.ui.splash.bean.AppConfig;
import com.torsaVex.android.ui.splash.api.AppConfigApi;
import com.torsaVex.android.upgrade.UpgradeManager;
import com.torsaVex.android.util.AccountStore;
import com.torsaVex.android.util.DeviceUtil;

public class Navigator {

    public static void sendUnreadRefresh() {
        // Same action as sendUnreadCount, but the intent carries no count extras.
        Intent intent = new Intent("action_get_tab_unread_message_num");
        LocalBroadcastManager.getInstance(ZAApplication.getContext()).sendBroadcast(intent);
    }

    public static void sendUnreadCount(int unreadViewCount, int unreadMailCount) {
        Intent intent = new Intent("action_get_tab_unread_message_num");
        intent.putExtra("unread_view_count", unreadViewCount);
        // This key is spelled differently from unread_view_count, so receivers must use these
        // exact strings.
        intent.putExtra("unreadMailCount", unreadMailCount);
        LocalBroadcastManager.getInstance(ZAApplication.getContext()).sendBroadcast(intent);
    }

    public static void checkUpgrade(String url) {
        UpgradeManager.getInstance().installOrDownload(true, url);
    }

    public static void saveLoginInfo(String username, String password, String token, String cookie) {
        AccountStore.setAccount(username);
        AccountStore.setPwRecord(password);
        AccountStore.setToken(token);
        // The token time is stored as epoch milliseconds at save time.
        AccountStore.setTokenUpdateTime(System.currentTimeMillis());
    }

    public static void startHtmlPage(Context context, String url, String title) {
        BaseHtmlActivity.start(context, url, title);
    }

    public static void finishActivity(Activity activity) {
        closeActivity(activity);
    }

    public static void closeActivity(Activity activity) {
        // Web screens are closed through h5CallFinish instead of finish.
        if (activity instanceof BaseHtmlActivity) {
            ((BaseHtmlActivity) activity).h5CallFinish();
        }else{
            activity.finish();
        }
    }

    public static void sendUpgradeButtonVisible(boolean visible, Activity activity) {
        Intent intent = new Intent("set_upgrade_button_visible");
        intent.putExtra("upgrade_button_visible", visible);
        // Sent through the activity's context rather than the application context used above;
        // LocalBroadcastManager keeps one instance per process, so receivers get it either way.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    // Logs in, then loads the app config and opens the main screen; any failure returns to the login screen
    public static void loginAndEnter(String userName, String password,
                                     final BaseActivity activity) {

        new LoginApi().userLogin(userName, password, null, new ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(String result) {
                // Credentials and a fresh token time are stored before the config request; the
                // token itself is not set here.
                AccountStore.setAccount(userName);
                AccountStore.setPwRecord(password);
                AccountStore.setTokenUpdateTime(System.currentTimeMillis());
                new AppConfigApi().fetchAppConfig(new ResultCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onSuccess(String result) {
                        AppConfig appConfig = new AppConfig(result);
                        // setSession also persists the config and member id in AccountStore.
                        UserSession.getInstance().setSession(appConfig);
                        // The push alias is the member id as a decimal string.
                        PushRegistry.getProvider().bindAlias(ZAApplication.getContext(), String.valueOf(appConfig.memberId));
                        MainActivity.start(activity);
                        // Records a login event tagged with the device alias.
                        EventTracker.getInstance().
                                trackEvent("登录人数",null,0,AccountStore.getDeviceAlias());
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Every failure path opens the login screen and then closes the current
                        // one, so the user lands on login.
                        LoginActivity.start(activity);
                        closeActivity(activity);
                    }

                    @Override
                    public void onResponse(String result, String msg) {
                        LoginActivity.start(activity);
                        closeActivity(activity);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                LoginActivity.start(activity);
                closeActivity(activity);
            }

            @Override
            public void onResponse(String result, String msg) {
                LoginActivity.start(activity);
                closeActivity(activity);
            }
        });

    }

    public static String getNetworkType() {
        // Maps the DeviceUtil network constants to labels; unlisted values map to "unknown".
        switch (DeviceInfo.getInstance().getNetworkType()) {
            case DeviceUtil.NETWORK_UNKNOWN:
                return "unknown";
            case DeviceUtil.NETWORK_2G:
                return "2G";
            case DeviceUtil.NETWORK_3G:
                return "3G";
            case DeviceUtil.NETWORK_4G:
                return "4G";
            case DeviceUtil.NETWORK_WIFI:
                return "wifi";
            default:
                return "unknown";
        }
    }

    public static void openGuide(BaseActivity activity, boolean isLogined) {
        Intent intent = new Intent(activity, GuideActivity.class);
        // A logged-in user keeps the back stack. Otherwise every tracked activity is finished and
        // the guide starts with clear-top and single-top flags.
        if (isLogined) {
            intent.putExtra("skip_type", "Skip_Login_And_Finish_Login");
        } else {
            // Finishing everything first leaves the guide as the only screen.
            ActivityStack.getInstance().finishAll(false);
            intent.putExtra("skip_type", "Skip_Login");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            closeActivity(activity);
        }
        activity.startActivity(intent);
        // Cookies, token and session are cleared in both branches, after the guide is started.
        HeaderBuilder.CookieStore.clear();
        AccountStore.setToken("");
        UserSession.getInstance().setSession(null);
    }
}
