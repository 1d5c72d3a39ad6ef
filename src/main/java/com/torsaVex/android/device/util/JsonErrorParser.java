/*
 * Reads the isError, errorCode and errorMessage fields from a JSON response string, parsing the
 * string again on each call.
 */
package com.torsaVex.android.device.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonErrorParser {

    public static boolean isError(String responseString) {
        // Empty input or invalid JSON counts as an error, but valid JSON without isError gives
        // false from optBoolean.
        boolean isError = true;
        if (!TextUtils.isEmpty(responseString)) {
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                isError = jsonObject.optBoolean("isError");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isError;
    }

    public static String getErrorCode(String responseString) {
        // Empty input, invalid JSON or a missing key all yield an empty string.
        String errorCode = "";
        if (!TextUtils.isEmpty(responseString)) {
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                // optString converts a non-string value to its text; for example, the number 404
                // becomes 404.
                errorCode = jsonObject.optString("errorCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return errorCode;
    }

    public static String getErrorMessage(String responseString) {
        String errorMessage = "";
        if (!TextUtils.isEmpty(responseString)) {
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                errorMessage = jsonObject.optString("errorMessage");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return errorMessage;
    }

}
