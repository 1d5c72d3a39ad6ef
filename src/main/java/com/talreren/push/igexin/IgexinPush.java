/*
 * Push backend built on the com.igexin PushManager singleton: init registers the push and intent
 * service classes, and bindAlias ties the device to an id, then logs the client id.
 */
package com.talreren.push.igexin;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.talreren.push.PushProvider;

public class IgexinPush extends PushProvider {

    @Override
    public void init(Context context) {
        // A null context skips setup entirely; both registrations use the application context.
        if (context != null) {
            //初始化推送
            PushManager.getInstance().initialize(context.getApplicationContext(), ZAPushService.class);
            PushManager.getInstance().registerPushIntentService(context.getApplicationContext(), ZAIntentService.class);
        }
    }

    @Override
    public void bindAlias(Context context, String id) {
        PushManager.getInstance().bindAlias(context, id);

        // Logged unconditionally, unlike the isLogEnabled gate in ZAIntentService.
        Log.d("IgexinPushManager", "clientId: " + getClientId(context));
    }

    public String getClientId(Context context) {
        return PushManager.getInstance().getClientid(context);
    }
}
