/*
 * Pairs one WebView with the callback id a page sent in a bridge call, so a module method can
 * answer it later, once or more, through apply().
 */
package com.torsaVex.android.html.bridge;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

/**
 * 回调网页：调用页面的 window.ZAJsBridge(callbackId, json)
 */
public class Callback {
    private WebView webView;
    private String callbackId;

    public Callback(WebView webView, String callbackId) {
        this.webView = webView;
        this.callbackId = callbackId;
    }

    public void apply(JSONObject json) {
        final String script = "javascript:window.ZAJsBridge('" + callbackId + "'," + json.toString() + ")";
        // post() runs loadUrl on the WebView's UI thread, so apply() may be called from a
        // background thread, for example from a network callback.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(script);
            }
        });
    }
}
