/*
 * Answers web page queries about the device. getDeviceInfo gathers build fields, the telephony
 * device ID and a root check into one JSON object, and getNetworkType reports the type from
 * Navigator. Both reply through the callback with code 0 and "ok". Without a callback they do
 * nothing. Any exception is printed rather than returned, so the page then gets no reply.
 */
package com.torsaVex.android.html.bridge;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.framework.Navigator;

import java.io.File;

import org.json.JSONObject;

/**
 * DeviceBridge 的实现
 */
public class DeviceBridgeImpl extends BaseBridge {

    /**
     * 获取机身基本信息
     * 回传的数据有以下信息
     * systemName：设备品牌
     * systemVersion：设备基本操作系统版本号（如：4.0）
     * model：设备基本型号 （如：Xiaomi 红米note 2）
     * modelVersion:系统 SDK 版本号
     * identifier：设备ID
     * isBroken：设备是否被Root（如：false）
     */
    public static void getDeviceInfo(WebView webView, JSONObject param, Callback callback, BaseActivity activity) {
        // The whole lookup is skipped without a callback, since the result would have nowhere to
        // go.
        if (callback != null) {
            try {
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                // identifier is null when there is no telephony service. JSONObject.put with a
                // null value removes the key, so that reply has no identifier field.
                String identifier = tm != null ? tm.getDeviceId() : null;
                JSONObject info = new JSONObject();
                info.put("systemName", Build.BRAND);
                info.put("systemVersion", Build.VERSION.RELEASE);
                info.put("model", Build.MODEL);
                info.put("modelVersion", Build.VERSION.SDK_INT);
                info.put("identifier", identifier);
                info.put("isBroken", isRoot());

                callback.apply(getJSONObject(0, "ok", info));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检测手机是否被Root
     */
    private static boolean isRoot() {
        boolean rooted = false;

        try {
            // Reports rooted when an su binary exists in either of the two system paths. An error
            // during the check leaves the result false.
            if ((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists())) {
                rooted = false;
            } else {
                rooted = true;
            }
        } catch (Exception e) {

        }
        return rooted;
    }

    /**
     * 获取当前网络类型
     */
    public static void getNetworkType(WebView webView, JSONObject param, Callback callback, BaseActivity activity) {
        if (callback != null) {
            try {
                JSONObject info = new JSONObject();
                info.put("type", Navigator.getNetworkType());
                callback.apply(getJSONObject(0, "ok", info));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
