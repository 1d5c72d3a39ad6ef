package com.torsaVex.android.tracking;

import com.torsaVex.android.ui.callback.ResultCallback;
import com.torsaVex.android.framework.RequestParams;

/**
 * The instance is shared by EventTracker for every upload, so each call's put overwrites the
 * previous keys; each request sends a copy of them taken when it is made, and uploads from
 * several threads take turns.
 */
public class LogUploader extends RequestParams {

    public synchronized void upload(String tracker, String data, ResultCallback resultCallback) {
        put("logInterface", tracker);
        put("data", data);
        post("log/logTransfer.do", resultCallback);
    }

}
