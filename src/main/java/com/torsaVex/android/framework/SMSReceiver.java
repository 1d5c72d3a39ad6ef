/*
 * Broadcast receiver that reads incoming SMS PDUs, keeps messages that contain both marker
 * phrases, extracts a digit code and hands it to a registered listener.
 */
package com.torsaVex.android.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver {

    private CodeListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        // The "pdus" extra holds one raw PDU per message part, and each part is checked on its
        // own.
        Object[] objs = (Object[]) extras.get("pdus");
        if (objs == null || objs.length == 0) {
            return;
        }
        for (Object obj : objs) {
            byte[] pdu = (byte[]) obj;
            SmsMessage sms = SmsMessage.createFromPdu(pdu);
            String message = sms.getDisplayMessageBody();
            // Both marker substrings must appear; any other SMS is ignored.
            if (!TextUtils.isEmpty(message) && message.contains("验证码") && message.contains("示例平台")) {
                // The verification code is the first run of at least four digits
                Matcher matcher = Pattern.compile("\\d{4,}").matcher(message);
                String code = "";
                // Every match of the pattern already has at least four digits, so the first match
                // ends the loop.
                while (matcher.find()) {
                    code = matcher.group();
                    if (code != null && code.length() > 3) {
                        break;
                    }
                }
                // Without a listener the code is dropped; when several parts match, the listener
                // is called once per part.
                if (listener != null && !TextUtils.isEmpty(code)) listener.onCodeReceived(code);
            }
        }

    }

    public void setListener(CodeListener listener) {
        this.listener = listener;
    }

    public interface CodeListener {
        void onCodeReceived(String code);
    }
}
