/*
 * Process-wide holder of the logged-in user's AppConfig. It is mirrored to AccountStore, so it
 * survives process restarts and is reloaded lazily on the first read.
 */
package com.torsaVex.android.framework;

import android.text.TextUtils;

import com.torsaVex.android.ui.splash.bean.AppConfig;
import com.torsaVex.android.util.AccountStore;

public class UserSession {
    private  static UserSession instance;

    private UserSession(){

    }

    public static UserSession getInstance(){
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    private AppConfig session;

    /**
     * Null clears the stored copy by writing an empty string; the member id is written only for a
     * non-null session.
     */
    public void setSession(AppConfig session) {
        this.session = session;
        String data = "";
        if (session != null) {
            AccountStore.setMemberId(session.memberId);
            data = session.toString();
        }
        AccountStore.setAppConfigData(data);
    }

    public boolean isLiveSwitchOn() {
        // True only when the switches map holds liveSwitcher set to true; a missing session, map
        // or key all give false.
        if ((getSession() == null) || (getSession().switches == null)) {
            return false;
        }
        Boolean isLiveSwitcherOn = getSession().switches.get("liveSwitcher");
        if ((isLiveSwitcherOn != null) && (isLiveSwitcherOn.booleanValue())) {
            return true;
        }
        return false;
    }


    // Restores the session from the stored config data when none is held in memory
    public synchronized  AppConfig getSession() {
        if (session == null) {
            String appCfg = AccountStore.getAppConfigData();
            if (TextUtils.isEmpty(appCfg)){
                return null;
            }
            try {
                // Stored data that fails to parse leaves the session null, so the next call tries
                // again.
                session = new AppConfig(appCfg);
            } catch (Exception e) {
                session = null;
            }
        }
        return session;
    }



}
