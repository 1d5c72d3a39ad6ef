/*
 * Static getters and setters over app preferences, each bound to one fixed key and using the
 * application context, so callers need no activity. Every string getter passes "" as the default.
 * forceLogin ties the store to the rest of the app: it clears the token, both cookie stores and
 * the in-memory session, then closes the screens and opens the guide. logout is forceLogin with no
 * message.
 */
package com.torsaVex.android.util;

import android.content.Context;

import com.tencent.smtt.sdk.CookieManager;
import com.torsaVex.android.api.header.HeaderBuilder;
import com.torsaVex.android.framework.ActivityStack;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.framework.ZAApplication;
import com.torsaVex.android.ui.guide.GuideActivity;

/**
 * Account and session values kept in SharedPreferences.
 */
public class AccountStore {

    /**
     * These key strings are what is already stored on the device; renaming one loses its saved
     * value.
     */
    private static final String KEY_SID = "sid";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PW_RECORD = "pw_record";
    private static final String KEY_TOKEN_UPDATE_TIME = "token_update_time";
    private static final String KEY_MEMBER_ID = "member_id";
    private static final String KEY_APP_CONFIG_DATA = "app_config_data";
    private static final String KEY_SMS_PHONE = "sms_phone";
    private static final String KEY_TOKEN_EXPIRED_DAY = "token_expired_day";

    /**
     * The application context is used, so stored values do not depend on any screen's lifetime.
     */
    private static Context context() {
        return ZAApplication.getContext();
    }

    private static String getString(String key) {
        // "" is the default, so callers test with isEmpty rather than against null.
        return PrefsHelper.getString(context(), key, "");
    }

    public static String getSid() {
        return getString(KEY_SID);
    }

    public static void setSid(String sid) {
        PrefsHelper.putValue(context(), KEY_SID, sid);
    }

    public static String getToken() {
        return getString(KEY_TOKEN);
    }

    public static void setToken(String token) {
        PrefsHelper.putValue(context(), KEY_TOKEN, token);
    }

    public static String getAccount() {
        return getString(KEY_ACCOUNT);
    }

    public static void setAccount(String account) {
        PrefsHelper.putValue(context(), KEY_ACCOUNT, account);
    }

    public static String getPwRecord() {
        return getString(KEY_PW_RECORD);
    }

    public static void setPwRecord(String password) {
        PrefsHelper.putValue(context(), KEY_PW_RECORD, password);
    }

    public static void setTokenUpdateTime(long time) {
        PrefsHelper.putValue(context(), KEY_TOKEN_UPDATE_TIME, time);
    }

    public static void setMemberId(long memberId) {
        PrefsHelper.putValue(context(), KEY_MEMBER_ID, memberId);
    }

    public static String getAppConfigData() {
        return getString(KEY_APP_CONFIG_DATA);
    }

    public static void setAppConfigData(String data) {
        PrefsHelper.putValue(context(), KEY_APP_CONFIG_DATA, data);
    }

    public static String getSmsPhone() {
        return getString(KEY_SMS_PHONE);
    }

    public static void setSmsPhone(String phone) {
        PrefsHelper.putValue(context(), KEY_SMS_PHONE, phone);
    }

    public static void setTokenExpiredDayLatest(int days) {
        PrefsHelper.putValue(context(), KEY_TOKEN_EXPIRED_DAY, days);
    }

    /**
     * The alias the push client is bound to: the member id of the last session, "" before any.
     */
    public static String getDeviceAlias() {
        // 0 is the default and is read as no session. For example, member id 10086 gives "10086",
        // and a stored 0 also gives "".
        long memberId = PrefsHelper.getLong(context(), KEY_MEMBER_ID, 0L);
        return memberId == 0L ? "" : String.valueOf(memberId);
    }

    public static void logout(BaseActivity activity) {
        forceLogin(activity, null);
    }

    /**
     * Drops the token, the cookies and the session, closes the open screens and sends the user to
     * login through the guide screen, which shows msg when it is not empty.
     */
    public static void forceLogin(BaseActivity activity, String msg) {
        // Clears the stored token, the header builder's cookie store and the WebView cookies, so
        // neither native requests nor pages keep the old login.
        setToken("");
        HeaderBuilder.CookieStore.clear();
        CookieManager.getInstance().removeAllCookie();
        UserSession.getInstance().setSession(null);
        // Closes every open screen first; the given activity is still used as the context to start
        // the guide.
        ActivityStack.getInstance().finishAll(false);
        // "Skip_Login" and msg go to the guide screen, which shows msg when it is not empty.
        GuideActivity.start(activity, "Skip_Login", msg);
    }
}
