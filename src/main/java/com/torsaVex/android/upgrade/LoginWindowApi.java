/*
 * Posts to the login-window data endpoint; the upgrade flow reads the download URL and latest
 * version from the reply.
 */
package com.torsaVex.android.upgrade;

import com.torsaVex.android.framework.RequestParams;
import com.torsaVex.android.ui.callback.ResultCallback;

public class LoginWindowApi extends RequestParams {

    public void fetchWindowData(ResultCallback callback) {

        post("loginWindow/getWindowData/1.do", callback);
    }

}
