/*
 * Pushes native app events into web pages by running a JavaScript call in each WebView. Each
 * dispatch method wraps its one field in a JSON object, turns it into a result object with
 * BaseBridge.getJSONObject(0, "ok", data), and hands the string to evaluateJs, which posts
 * window.ZAJsBridge(eventName, json) to the view. The single-view methods ignore a null view; the
 * list methods ignore a null or empty list and send one shared JSON string to every view in it.
 */
package com.torsaVex.android;

import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.html.bridge.BaseBridge;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebEventDispatcher {

    public static void dispatchVisibilityChange(WebView view, int visibilityChange){
        if(view!=null){
            JSONObject data = new JSONObject();
            // If put fails, the exception is only printed and the event is still sent with an
            // empty data object.
            try {
                data.put("visibilityChange",visibilityChange);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject result = BaseBridge.getJSONObject(0, "ok", data);
            evaluateJs(view, "event.visibilityChange", result.toString());
        }
    }

    public static void dispatchUpgradeVisible(WebView view, int visible){
        if(view!=null){
            JSONObject data = new JSONObject();
            try {
                data.put("visible",visible);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject result = BaseBridge.getJSONObject(0, "ok", data);
            evaluateJs(view, "event.upgradeVisible", result.toString());
        }
    }

    public static void dispatchNetworkChange(WebView view, int networkType){
        if(view!=null){
            JSONObject data = new JSONObject();
            try {
                data.put("networkType",networkType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject result = BaseBridge.getJSONObject(0, "ok", data);
            evaluateJs(view, "event.networkChange", result.toString());
        }
    }

    /**
     * 用户信息变化时，通知所有传入的网页。
     *
     * @param shouldRefresh true 需要刷新页面 | false 不需要刷新页面
     */
    public static void dispatchUserInfoChange(List<WebView> webViews, boolean shouldRefresh){
        if(webViews!=null&&webViews.size()!=0){
            JSONObject data = new JSONObject();
            try {
                data.put("shouldRefresh",shouldRefresh);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject result = BaseBridge.getJSONObject(0, "ok", data);
            // The JSON is built once outside the loop; null entries in the list are skipped by
            // evaluateJs.
            for (WebView webView : webViews) {
                evaluateJs(webView, "event.userInfoChange", result.toString());
            }
        }
    }

    /**
     * 消息推送事件，通知所有传入的网页。
     *
     * @param memberId 用户ID
     */
    public static void dispatchMessagePush(List<WebView> webViews, long memberId){
        if(webViews!=null&&webViews.size()!=0){
            JSONObject data = new JSONObject();
            try {
                data.put("memberId",memberId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject result = BaseBridge.getJSONObject(0, "ok", data);
            for (WebView webView : webViews) {
                evaluateJs(webView, "event.messagePush", result.toString());
            }
        }
    }

    /**
     * post defers loadUrl to the view's message queue instead of running it in the caller's
     * thread.
     */
    private static void evaluateJs(final WebView webView, final String eventName, final String json){
        if(webView!=null){
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Example: eventName "event.networkChange" with json {...} yields
                    // javascript:window.ZAJsBridge('event.networkChange',{...}); the json is
                    // inserted unquoted as an object literal.
                    webView.loadUrl("javascript:window.ZAJsBridge('" + eventName + "'," + json + ")");
                }
            });
        }
    }

}
