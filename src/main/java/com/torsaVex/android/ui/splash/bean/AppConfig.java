/*
 * Parses the app-config reply into public fields, reading every value from the nested "data"
 * object, and keeps the raw text so that toString returns it unchanged. Missing keys fall back to
 * the org.json defaults of 0 and false, and a malformed reply leaves the fields at their Java
 * defaults.
 */
package com.torsaVex.android.ui.splash.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取APP配置的bean对象
 */

public class AppConfig {

    /**
     * 用户id
     */
    public long memberId;

    /**
     * 用户性别
     */
    public int gender;

    /**
     * 用户token过期日
     */
    public int tokenExpiredDay;

    /**
     * 日志比率
     */
    public int logRate;

    /**
     * 拦截列表
     */
    public ArrayList<Integer> interceptList = new ArrayList<>();

    /**
     * 数据源
     */
    private String rawJson;

    /**
     * 开关配置
     */
    public Map<String, Boolean> switches;


    /**
     * An empty or null string returns at once: switches stays null and interceptList stays an
     * empty list. If "data" is absent, getJSONObject throws, and the catch leaves every field
     * unset.
     */
    public AppConfig(String json) {
        rawJson = json;
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            JSONObject data = root.getJSONObject("data");
            memberId = data.optLong("memberID");
            gender = data.optInt("gender");
            tokenExpiredDay = data.optInt("tokenExpiredDay");
            logRate = data.optInt("logRate");
            JSONArray interceptArr = data.optJSONArray("interceptList");
            // optInt turns a non-numeric entry into 0, so the list gets one entry for each array
            // element.
            if (interceptArr != null && interceptArr.length() > 0) {
                for (int i = 0; i < interceptArr.length(); i++) {
                    int interceptedVip = interceptArr.optInt(i);
                    interceptList.add(interceptedVip);
                }
            }
            JSONObject mapObject = data.optJSONObject("switches");
            if (mapObject != null) {
                // Only the "liveSwitcher" key is copied, and any other switch in the reply is
                // dropped. switches stays null when the reply has no "switches" object, so callers
                // must check it for null.
                switches = new HashMap<>();
                switches.put("liveSwitcher", mapObject.optBoolean("liveSwitcher"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return rawJson;
    }

}
