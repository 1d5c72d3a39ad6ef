/*
 * Handles a web page's request to download the app by passing the optional referrer to the upgrade
 * check, then, when a callback is given, replying with the success envelope from BaseBridge.
 */
package com.torsaVex.android.html.bridge;

import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.framework.Navigator;

import org.json.JSONObject;

/**
 * AppBridge 的实现
 */
public class AppBridgeImpl extends BaseBridge {

    /**
     * 下载 App
     * {"referrer":"..."}
     */
    public static void downloadApp(WebView webView, JSONObject param, Callback callback, BaseActivity activity) {
        // A null param still runs the check, with an empty referrer. optString also gives an empty
        // string when the key is missing.
        Navigator.checkUpgrade(param != null ? param.optString("referrer") : "");
        if (callback != null) {
            try {
                callback.apply(getJSONObject(0, "ok", new JSONObject()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
