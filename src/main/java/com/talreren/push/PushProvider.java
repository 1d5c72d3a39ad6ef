package com.talreren.push;

import com.talreren.push.igexin.IgexinPush;

/**
 * Base of the push backends; the app uses the single Getui (Igexin) provider.
 */
public abstract class PushProvider implements PushClient {
    private static PushProvider instance;

    /**
     * Synchronized so that concurrent first calls build only one provider. The instance is always
     * an IgexinPush.
     */
    public static synchronized PushProvider getInstance() {
        if (instance == null) {
            instance = new IgexinPush();
        }
        return instance;
    }
}
