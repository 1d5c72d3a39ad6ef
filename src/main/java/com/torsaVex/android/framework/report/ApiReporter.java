/*
 * Sends one monitoring event about an API request as a GET request to a fixed web_monitor
 * endpoint. The request url and message are URL-encoded into the query string, together with the
 * rate, type and delay values and a fixed platform tag. Any failure is printed and swallowed, so
 * reporting never throws to the caller.
 */
package com.torsaVex.android.framework.report;

import android.text.TextUtils;
import android.util.Log;

import com.torsaVex.android.network.HttpManager;

import java.net.URLEncoder;

/**
 * @ClassName ApiReporter
 * @Description 上报基础类
 */
public class ApiReporter {

    public static void report(String url, int checkPoint, int reportType, long httpDnsConsumer,
                              String code, String msg) {
        // A null url is ignored. A url that already contains the monitor endpoint is skipped too,
        // so the report request itself is never reported again.
        if (url == null || url.contains("https://cdnlog.app.example/web_monitor?dtype=api")) {
            return;
        }
        Log.i("RequestApiReport", String.format("获取上报初始参数: url: %s, rate: %d, type: %d, delay: %d, code: %s, msg: %s"
                , url, checkPoint, reportType, httpDnsConsumer, code, msg));
        try {
            // The url is encoded because it becomes a query value. Its own "?" and "&" would
            // otherwise split the monitor query.
            url = URLEncoder.encode(url, "utf-8");
            StringBuilder builder = new StringBuilder();
            builder.append("https://cdnlog.app.example/web_monitor?dtype=api");
            builder.append("&").append("url=").append(url);
            builder.append("&").append("platform=").append("za_android_http_dns");
            builder.append("&").append("rate=").append(checkPoint);
            builder.append("&").append("type=").append(reportType);
            builder.append("&").append("delay=").append(httpDnsConsumer);
            // code is appended unencoded and only when non-empty. msg, by contrast, is encoded.
            // Example: code "500" and an empty msg add "&code=500" and no msg parameter.
            if (!TextUtils.isEmpty(code)) {
                builder.append("&").append("code=").append(code);
            }
            if (!TextUtils.isEmpty(msg)) {
                builder.append("&").append("msg=").append(URLEncoder.encode(msg, "utf-8"));
            }
            Log.i("RequestApiReport", builder.toString());
            HttpManager.getInstance().get(builder.toString(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
