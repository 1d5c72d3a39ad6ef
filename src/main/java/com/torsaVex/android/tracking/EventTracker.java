/*
 * Builds one JSON tracking record per event from the session member id and device details, and
 * hands it, wrapped in a one-element JSON array, to a shared LogUploader that posts it to
 * log/logTransfer.do. The shorter overloads pass a null misc info and member id 0, and that member
 * id is used only when no session exists.
 */
package com.torsaVex.android.tracking;

import android.text.TextUtils;

import com.torsaVex.android.device.util.DeviceInfo;
import com.torsaVex.android.framework.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {

    /**
     * Volatile, so other threads see the instance fully built once it has been assigned under the
     * lock.
     */
    private static volatile EventTracker instance;

    private LogUploader logUploader;

    private EventTracker() {
        logUploader = new LogUploader();
    }

    public static EventTracker getInstance() {
        if (instance == null) {
            synchronized (EventTracker.class) {
                if (instance == null) {
                    instance = new EventTracker();
                }
            }
        }
        return instance;
    }


    public void trackEvent(String event, String page, int operateCount, String miscInfo, long memberId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data_type", 1002); // 日志类型
            // A logged-in session takes precedence over the memberId argument.
            if (UserSession.getInstance().getSession() != null) {
                jsonObject.put("memberid", UserSession.getInstance().getSession().memberId);
            } else {
                jsonObject.put("memberid", memberId); // 会员id
            }
            jsonObject.put("channel_id", DeviceInfo.getInstance().getChannelId());
            jsonObject.put("subid", DeviceInfo.getInstance().getSubId());
            jsonObject.put("mobileinfo", DeviceInfo.getInstance().getDeviceModel());
            jsonObject.put("data1", event); // 事件名称
            jsonObject.put("data3", page); // 当前页面
            jsonObject.put("data5", operateCount); // 事件发生次数
            jsonObject.put("data7", miscInfo);
            jsonObject.put("data20", DeviceInfo.getInstance().getApiLevel());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringBuilder data = new StringBuilder();

        // A JSONObject prints at least {}, so this branch runs on every call, including after a
        // JSONException has left fields missing.
        if (!TextUtils.isEmpty(jsonObject.toString())) {
            data.append("[").append(jsonObject.toString()).append("]");
            // No callback is passed for this upload.
            logUploader.upload("t_fw_00080", data.toString(), null);
        }
    }


    public void trackEvent(String event, String page, int operateCount) {
        trackEvent(event, page, operateCount, null, 0L);
    }

    public void trackEvent(String event, String page, int operateCount, String miscInfo) {
        trackEvent(event, page, operateCount, miscInfo, 0L);
    }

}
