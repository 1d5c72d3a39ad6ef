// Stand-in for the Getui push SDK's com.igexin.sdk.GTIntentService (the SDK is not served here):
// the service that receives push events. Here a push arrives as an Intent started on this service:
// the payload bytes in EXTRA_PAYLOAD and the sending package in EXTRA_PKG_NAME.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String EXTRA_PKG_NAME = "pkgName";

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only payload Intents reach a callback here; the real SDK also calls onReceiveClientId
        // and the other callbacks.
        if (intent != null && intent.hasExtra(EXTRA_PAYLOAD)) {
            GTTransmitMessage msg = new GTTransmitMessage();
            msg.setPayload(intent.getByteArrayExtra(EXTRA_PAYLOAD));
            msg.setPkgName(intent.getStringExtra(EXTRA_PKG_NAME));
            msg.setClientId(PushManager.getInstance().getClientid(this));
            onReceiveMessageData(this, msg);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
