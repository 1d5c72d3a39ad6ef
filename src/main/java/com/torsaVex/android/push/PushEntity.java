/*
 * Holds one push message parsed from its JSON payload. It is Serializable so it can travel in a
 * notification's click Intent. Fields are read with opt getters, so missing keys become 0, false
 * or empty strings. Empty input or invalid JSON leaves every field at its Java default: null
 * strings and zero numbers.
 */
package com.torsaVex.android.push;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PushEntity implements Serializable {

    public int source;
    public long memberId;
    public long objectMemberId;
    public String nickName;
    public String photo; //头像URL
    public String msg;
    public String title;
    public String url;

    private String msgType;   //消息类型
    public int bizType; //业务类型ID

    /**
     * directType chooses the page PushRouter opens on click. PushMessageManager uses it to decide
     * whether to push unread updates to web views.
     */
    private int directType; //push跳转界面的ID
    public String schoolObjectID;
    public int bizID;
    private boolean isObjectTalrerenMail;//列表项被推送人是否是小纸条

    public PushEntity(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            msgType = jsonObject.optString("msgType");
            directType = jsonObject.optInt("directType");
            memberId = jsonObject.optLong("memberId");
            photo = jsonObject.optString("photo");
            nickName = jsonObject.optString("nickName");
            title = jsonObject.optString("title");
            url = jsonObject.optString("url");
            msg = jsonObject.optString("msg");
            objectMemberId = jsonObject.optLong("objectMemberId");
            isObjectTalrerenMail = jsonObject.optBoolean("isObjectTalrerenMail");
            source = jsonObject.optInt("source");
            bizType = jsonObject.optInt("bizType");
            schoolObjectID = jsonObject.optString("schoolObjectID");
            bizID = jsonObject.optInt("bizID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * bizType is also a public field; this getter returns that same value.
     */
    public int getBizType() {
        return bizType;
    }

    public int getDirectType() {
        return directType;
    }
}
