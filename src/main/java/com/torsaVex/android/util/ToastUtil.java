/*
 * Shows toasts: showToast takes text and always uses the short duration, while showToastRes takes
 * a string resource id and the caller's duration.
 */
package com.torsaVex.android.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastRes(Context context, int messageId, int duration) {
        Toast.makeText(context, messageId, duration).show();
    }
}
