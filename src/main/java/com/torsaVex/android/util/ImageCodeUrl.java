package com.torsaVex.android.util;

import android.text.TextUtils;

public class ImageCodeUrl {

    /**
     * Captcha image of the session. sid is the stored cookie part ("sid=VALUE"); an empty one gives
     * "", which loads nothing.
     */
    public static String buildImageCodeUrl(String sid) {
        if (TextUtils.isEmpty(sid)) {
            return "";
        }
        // The value is trimmed before the prefix check, so " sid=abc " yields "abc".
        String value = sid.trim();
        if (value.startsWith("sid=")) {
            value = value.substring("sid=".length());
        }
        return "https://api.service.example/login/getImageCode.do?sid=" + value;
    }
}
