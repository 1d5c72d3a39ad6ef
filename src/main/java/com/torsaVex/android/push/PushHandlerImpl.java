/*
 * Connects the push library callback to the app. Logging is off, only messages for this app's own
 * package are accepted, and each delivered payload goes to PushMessageManager.handlePush.
 */
package com.torsaVex.android.push;

import android.content.Context;

import com.talreren.push.callback.PushCallback;
import com.torsaVex.android.device.util.DeviceInfo;

/**
 * {@link PushCallback} 实现类
 */
public class PushHandlerImpl implements PushCallback {
    @Override
    public boolean isLogEnabled() {
        return false;
    }

    @Override
    public boolean isPackageAllowed(Context context, String packageName) {
        return packageName != null && packageName.equals(DeviceInfo.getInstance().getPackageName());
    }

    @Override
    public void onMessage(Context context, String rawData) {
        PushMessageManager.getInstance().handlePush(context, rawData);
    }
}
