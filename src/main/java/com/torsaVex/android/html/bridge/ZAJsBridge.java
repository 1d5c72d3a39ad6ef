/*
 * Dispatches bridge URLs from a page to Java. register() maps a module name to a class in a static
 * map that every WebView shares. callJava splits the URL path into module and method, finds the
 * method by reflection and invokes it with the parsed params and an optional Callback. Any parse,
 * lookup or invocation failure is caught and printed, so the page gets no answer.
 */
package com.torsaVex.android.html.bridge;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.framework.BaseActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JS 调用 Java 的桥。页面以
 * zajsbridge://MODULE.METHOD?params=URL_ENCODED_JSON&callback=ID
 * 发起调用，执行注册到 MODULE 的类的静态方法
 * METHOD(WebView, JSONObject, Callback, BaseActivity)；没有 callback 时传入 null。
 */
public class ZAJsBridge {

    /**
     * Registering the same module name again replaces the earlier class.
     */
    private static Map<String, Class> modules = new HashMap<>();

    public static void register(String module, Class clazz) {
        modules.put(module, clazz);
    }

    public static void callJava(WebView webView, String url, BaseActivity activity) {
        try {
            String path = url.substring("zajsbridge://".length());
            int queryIndex = path.indexOf('?');
            if (queryIndex >= 0) {
                path = path.substring(0, queryIndex);
            }
            // With no dot, indexOf gives -1 and substring throws, which the catch below swallows.
            int dotIndex = path.indexOf('.');
            Class clazz = modules.get(path.substring(0, dotIndex));
            if (clazz == null) {
                return;
            }
            // getMethod finds only public methods with exactly these four parameter types, and
            // invoke with a null target works only when the method is static.
            Method method = clazz.getMethod(path.substring(dotIndex + 1),
                    WebView.class, JSONObject.class, Callback.class, BaseActivity.class);
            Uri uri = Uri.parse(url);
            String params = uri.getQueryParameter("params");
            String callbackId = uri.getQueryParameter("callback");
            // getQueryParameter URL-decodes the JSON; an absent or empty params becomes an empty
            // object.
            JSONObject param = TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params);
            Callback callback = TextUtils.isEmpty(callbackId) ? null : new Callback(webView, callbackId);
            method.invoke(null, webView, param, callback, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
