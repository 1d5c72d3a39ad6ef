/*
 * Receives callbacks from the igexin push service and forwards transmitted payloads to the
 * callback stored in PushRegistry. Every callback logs its arguments through log, which writes
 * only when a callback is registered and reports logging enabled; onReceiveMessageData is the only
 * path that passes data on, and only for packages the callback allows.
 */
package com.talreren.push.igexin;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.talreren.push.PushRegistry;

public class ZAIntentService extends GTIntentService {

    private static final String TAG = ZAIntentService.class.getSimpleName();

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        log(TAG, "onReceiveServicePid -> pid = " + pid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // A null message is ignored; otherwise the payload bytes are decoded with the platform
        // default charset, both for the log and for delivery.
        if (msg != null) {
            log(TAG, "onReceiveMessageData -> getMessageId = " + msg.getMessageId()
                    + "\ngetPayloadId = " + msg.getPayloadId()
                    + "\ngetTaskId = " + msg.getTaskId()
                    + "\ngetAppid = " + msg.getAppid()
                    + "\ngetClientId = " + msg.getClientId()
                    + "\ngetPkgName = " + msg.getPkgName()
                    + "\ngetPayload = " + new String(msg.getPayload()));

            // Delivery needs a registered callback that accepts msg.getPkgName(); with no callback
            // the payload is dropped.
            if (PushRegistry.getCallback() != null
                    && PushRegistry.getCallback().isPackageAllowed(context, msg.getPkgName())) {
                PushRegistry.getCallback().onMessage(context, new String(msg.getPayload()));
            }
        }
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        log(TAG, "onReceiveClientId -> clientid = " + clientid);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        log(TAG, "onReceiveOnlineState -> online = " + online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        log(TAG, "onReceiveCommandResult -> getPkgName = " + cmdMessage.getPkgName()
                + "\ngetClientId = " + cmdMessage.getClientId()
                + "\ngetAppid = " + cmdMessage.getAppid()
                + "\ngetAction = " + cmdMessage.getAction()
        );
    }

    /**
     * Logging stays off when no callback is registered, even for service events.
     */
    private void log(String tag, String message) {
        if (PushRegistry.getCallback() != null) {
            if (PushRegistry.getCallback().isLogEnabled()) {
                Log.i(tag, message);
            }
        }
    }
}
