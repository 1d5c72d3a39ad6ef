/*
 * Applies the default settings shared by every WebView the app builds. It sets zoom and viewport
 * options, turns on JavaScript, DOM storage, file access, geolocation, database and app cache with
 * app-private directories, sets X5 video options when that extension is present, adds an app tag
 * to the user agent, and registers the "ui", "app" and "device" JS bridge handlers. WebViewPool
 * runs it for pooled views and WebViewController for unpooled ones.
 */
package com.torsaVex.android.html;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.device.util.DeviceInfo;
import com.torsaVex.android.framework.ZAApplication;
import com.torsaVex.android.html.bridge.AppBridgeImpl;
import com.torsaVex.android.html.bridge.DeviceBridgeImpl;
import com.torsaVex.android.html.bridge.UIBridgeImpl;
import com.torsaVex.android.html.bridge.ZAJsBridge;

/**
 * WebView默认配置类
 */
public class WebViewConfigurator {

    /**
     * A null webView is a no-op, so callers need not check first.
     */
    public static void configure(WebView webView){
        if(webView != null){
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setSavePassword(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setGeolocationEnabled(true);
            // getDir creates the directory under app storage if it is missing. Geolocation data
            // and the app cache each get their own private directory.
            String dir = ZAApplication.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
            webView.getSettings().setGeolocationDatabasePath(dir);
            String appCachePath = ZAApplication.getContext().getDir("cache", Context.MODE_PRIVATE).getPath();
            webView.getSettings().setAppCachePath(appCachePath);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setAppCacheEnabled(true);

            // The extension is non-null only when the X5 core is in use. With the system WebView
            // core, the video and scrollbar settings are skipped.
            IX5WebViewExtension extension = webView.getX5WebViewExtension();
            if (extension != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("standardFullScreen", true); // true表示标准全屏，false表示X5全屏；不设置默认false， true表示标准全屏
                bundle.putBoolean("supportLiteWnd", false); // false：关闭小窗；true：开启小窗；不设置默认true
                bundle.putInt("DefaultVideoScreen", 1);// 1：以页面内开始播放，2：以全屏开始播放；不设置默认：1
                extension.invokeMiscMethod("setVideoParams", bundle);
                extension.setScrollBarFadingEnabled(false);
            }

            // The app identity is appended to the existing agent. Example: "<default agent> <built
            // agent>/zalite". The page can recognise the app while the standard tokens are kept.
            String userAgent = DeviceInfo.getInstance().buildUserAgent(null);
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " " + userAgent + "/zalite");

            // Registration runs on every configure call, so it repeats for each WebView. Each
            // bridge name is tied to its implementation class.
            ZAJsBridge.register("ui", UIBridgeImpl.class);
            ZAJsBridge.register("app", AppBridgeImpl.class);
            ZAJsBridge.register("device", DeviceBridgeImpl.class);
        }
    }

}
