/*
 * Carries out UI requests from web pages. These open another page, close the current one, update
 * back-button and unread state, save or perform a login, toggle the upgrade button, force a logout
 * and relay a broadcast event to registered web views. Each handler reads its fields from the
 * param JSON and hands the work to Navigator, AccountStore, the hosting activity or
 * PushMessageManager. Most handlers ignore a null param. The ones that reply send code 0 "ok" with
 * empty data after starting their action.
 */
package com.torsaVex.android.html.bridge;

import android.text.TextUtils;

import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.framework.Navigator;
import com.torsaVex.android.push.PushMessageManager;
import com.torsaVex.android.ui.html.BaseHtmlActivity;
import com.torsaVex.android.util.AccountStore;

import java.util.List;

import org.json.JSONObject;

/**
 * UIBridge 的实现
 */
public class UIBridgeImpl extends BaseBridge {

    /**
     * 打开二级H5页面
     * {"URL":"{URL(URLEncodeNotNull)","title":"标题"}
     */
    public static void openUrl(WebView webView, JSONObject param, Callback callback, BaseActivity activity) {
        if (param != null) {
            String url = param.optString("URL");
            String title = param.optString("title");
            // The URL arrives URL-encoded and is decoded before the empty check. A value that
            // fails to decode becomes "" and is dropped like a missing one.
            url = toURLDecoded(url);
            if (!TextUtils.isEmpty(url)) {
                Navigator.startHtmlPage(activity, url, title);
            }
        }
    }


    /**
     * H5 通知app刷新未读数或返回键状态
     * {"type":"1",
     "detail":{
     "unreadViewCount":"12",
     "unreadMailCount":"12",
     "canBack":true
     }
     }
     type
     0: 未读消息数刷新
     1: 返回键状态刷新
     unreadViewCount 未读查看他人数
     unreadMailCount 未读信箱数
     canBack true：可以返回 false：不可以返回
     */
    public static void infoStateChange(WebView webView, JSONObject param, Callback callback, BaseActivity activity) {
        if (param != null) {
            // A missing type becomes -1, which matches neither branch, so nothing happens. optInt
            // also accepts a numeric string, so "1" is read as 1.
            int type = param.optInt("type", -1);
            JSONObject detail = param.optJSONObject("detail");
            if (detail != null) {
                if (type == 1) {
                    // 返回键状态刷新
                    final boolean canBack = detail.optBoolean("canBack");
                    // Only a BaseHtmlActivity host tracks the back state; with any other host the
                    // value is dropped.
                    if (activity instanceof BaseHtmlActivity) {
                        ((BaseHtmlActivity)activity).setCanGoBack(canBack);
                    }
                } else if (type == 0) {
                    // 0: 未读消息数刷新
                    final int unreadViewCount = detail.optInt("unreadViewCount");
                    // Missing counts are sent as 0. Counts given as strings such as "12" are
                    // parsed by optInt.
                    final int unreadMailCount = detail.optInt("unreadMailCount");
                    Navigator.sendUnreadCount(unreadViewCount, unreadMailCount);
                }
            }
        }
    }

    /**
     * H5 要求关闭webview
     * {}
     */
    public static void closeWebView(WebView webView, JSONObject param, Callback callback, BaseActivity activity) {
        // Any non-null param, even {}, closes the activity; only a null param is ignored.
        if (param != null) {
            Navigator.finishActivity(activity);
        }
    }

    /**
     * H5通知刷新消息状态
     * {"type":"chat"}
     */
    public static void messageStateChange(WebView webView, JSONObject param, Callback callback, BaseActivity activity) {
        if (param != null) {
            Navigator.sendUnreadRefresh();
            if (callback != null) {
                try {
                    callback.apply(getJSONObject(0, "ok", new JSONObject()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * H5 要求app保存登录信息
     * {"username":"String，可为空",
     "password":"String，可为空",
     "token":"String，可为空",
     "cookie":"String，可为空"
     }
     */
    public static void setLogin(WebView webView, JSONObject param, Callback callback, BaseActivity activity) {
        if (param != null) {
            // optString turns missing fields into empty strings, so absent values are saved as
            // empty rather than null.
            String username = param.optString("username");
            String password = param.optString("password");
            String token = param.optString("token");
            String cookie = param.optString("cookie");
            Navigator.saveLoginInfo(username, password, token, cookie);
            if (callback != null) {
                try {
                    callback.apply(getJSONObject(0, "ok", new JSONObject()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * 登录接口登录
     * {"id":"******","password":"密码"}
     */
    public static void login(WebView webView, JSONObject param, Callback callback, BaseActivity activity) {
        if (param != null) {
            String id = param.optString("id");
            String password = param.optString("password");
            // The reply holds no result from loginAndEnter. It is sent with fixed "ok" data as
            // soon as that call returns.
            Navigator.loginAndEnter(id, password, activity);
            if (callback != null) {
                try {
                    callback.apply(getJSONObject(0, "ok", new JSONObject()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * H5 要求app设置是否显示"版本更新"按钮
     * {"visible":"true 显示 否则不显示"}
     */
    public static void setUpdaterVisible(WebView webView, JSONObject param, Callback callback, BaseActivity activity) {
        if (param != null) {
            // optBoolean accepts true or the string "true" in any case. Anything else, including a
            // missing key, hides the button.
            final boolean visible = param.optBoolean("visible");
            Navigator.sendUpgradeButtonVisible(visible, activity);
        }
    }

    /**
     * H5 要求app响应强制登录事件
     * {"msg":"登录页面提示语"}
     */
    public static void logout(WebView webView, JSONObject param, Callback callback, BaseActivity activity) {
        // A non-empty msg takes priority and forces a login showing that text. Otherwise canBack
        // chooses how the guide opens, and a null param opens it with false. The reply is sent on
        // every path.
        if (param != null && !TextUtils.isEmpty(param.optString("msg"))) {
            AccountStore.forceLogin(activity, param.optString("msg"));
        } else if(param != null && param.optBoolean("canBack", false)) {
            Navigator.openGuide(activity, true);
        }else {
            Navigator.openGuide(activity, false);
        }
        if (callback != null) {
            try {
                callback.apply(getJSONObject(0, "ok", new JSONObject()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * H5 发送广播通知
     * {"eventName":"zaChat_dispatchMessageChange","detail":""}
     */
    public static void broadcast(WebView webView, final JSONObject param, Callback callback, BaseActivity activity) {
        if (param != null) {
            List<WebView> webViews = PushMessageManager.getInstance().getWebViews();
            if (webViews != null && webViews.size() > 0) {
                // Each view gets the script through post, so loadUrl runs on that view's UI thread
                // whatever thread handled the bridge call.
                for (final WebView view : webViews) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // The whole param object, for example {"eventName":"...","detail":""},
                            // is inlined as the second argument of the page's bridge function.
                            view.loadUrl("javascript:window.ZAJsBridge('event.broadcast'," + param.toString() + ")");
                        }
                    });

                }
            }
        }
    }
}
