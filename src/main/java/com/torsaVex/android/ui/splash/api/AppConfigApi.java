/*
 * Posts to the system app-config endpoint and passes the server reply to the given callback.
 */
package com.torsaVex.android.ui.splash.api;

import com.torsaVex.android.framework.RequestParams;
import com.torsaVex.android.ui.callback.ResultCallback;

public class AppConfigApi extends RequestParams {

    public void fetchAppConfig(ResultCallback callback) {
        post("system/appConfig.do", callback);
    }

}
