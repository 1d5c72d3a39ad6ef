// Stand-in for the Getui push SDK's com.igexin.sdk.PushManager (the SDK is not served here):
// only the members the app calls. It records the registered services and the bound alias.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private Class pushServiceClass;
    private Class intentServiceClass;
    private String alias;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class pushServiceClass) {
        this.pushServiceClass = pushServiceClass;
    }

    public void registerPushIntentService(Context context, Class intentServiceClass) {
        this.intentServiceClass = intentServiceClass;
    }

    public boolean bindAlias(Context context, String alias) {
        this.alias = alias;
        return true;
    }

    /**
     * No push server registers this client here, so there is no client id.
     */
    public String getClientid(Context context) {
        // Always null here, unlike the real SDK, which returns the id once registered.
        return null;
    }

    /**
     * The GTIntentService registered by the app: a push is delivered by starting it with a payload Intent.
     */
    public Class getIntentServiceClass() {
        return intentServiceClass;
    }

    public String getAlias() {
        return alias;
    }
}
