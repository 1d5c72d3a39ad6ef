/*
 * Application subclass that keeps itself in a static field for global context access. Only in the
 * process named after the package does it set the API config, register the push handler,
 * initialise push and start the X5 web engine.
 */
package com.torsaVex.android.framework;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.tencent.smtt.sdk.QbSdk;
import com.talreren.push.PushRegistry;
import com.torsaVex.android.api.config.ApiConfigHolder;
import com.torsaVex.android.api.config.TalrerenApiConfig;
import com.torsaVex.android.push.PushHandlerImpl;

import java.util.List;

public class ZAApplication extends Application {

    private static ZAApplication instance;

    public static ZAApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        // Valid only after onCreate has set instance; earlier calls throw NullPointerException.
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getContext works during the SDK calls below.
        instance = this;
        // SDKs are only initialised in the main process
        if (isMainProcess()) {
            ApiConfigHolder.setConfig(new TalrerenApiConfig());
            PushRegistry.setCallback(new PushHandlerImpl());
            PushRegistry.getProvider().init(this);
            QbSdk.initX5Environment(this, null);
        }
    }

    private boolean isMainProcess() {
        String currentProcessName = getCurrentProcessName();
        // A null name, returned when the process is not found, counts as not main, so no SDK is
        // initialised.
        return currentProcessName != null && currentProcessName.equals(getPackageName());
    }

    private String getCurrentProcessName() {
        // Looks up this pid among the app's running processes.
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> allProcess = manager.getRunningAppProcesses();
        if (allProcess != null && allProcess.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo process : allProcess) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }
}
