/*
 * Static registry for the push code: setCallback replaces the single shared callback, which
 * getCallback returns (null until set), and getProvider hands out PushProvider.getInstance().
 */
package com.talreren.push;

import com.talreren.push.callback.PushCallback;

public class PushRegistry {
    private static PushCallback callback;

    public static PushProvider getProvider() {
        return PushProvider.getInstance();
    }

    public static PushCallback getCallback() {
        return callback;
    }

    public static void setCallback(PushCallback callback) {
        PushRegistry.callback = callback;
    }
}
