/*
 * Shared helpers for the bridge handlers: URL-decoding a page parameter, and building the
 * code/msg/data envelope that handlers pass to their callbacks.
 */
package com.torsaVex.android.html.bridge;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseBridge {

    protected static String toURLDecoded(String string) {
        // Null or empty input returns an empty string. Any decoding failure also returns an empty
        // string, because the caught exception leaves result at "".
        if (string == null || string.equals("")) return "";

        String result = "";
        try {
            result = URLDecoder.decode(new String(string.getBytes(), "UTF-8"), "UTF-8");
        } catch (Exception e) {
        }

        return result;
    }

    public static JSONObject getJSONObject(int code, String msg, JSONObject data) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
            // putOpt skips the key when data is null, so such a reply has only code and msg.
            json.putOpt("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
