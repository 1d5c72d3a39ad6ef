/*
 * Requests splash-screen data by posting to the system endpoint; the result arrives through the
 * supplied callback, not as a return value.
 */
package com.torsaVex.android.ui.splash.api;

import com.torsaVex.android.framework.RequestParams;
import com.torsaVex.android.ui.callback.ResultCallback;

public class SplashScreenApi extends RequestParams {

    public void fetchSplashScreen(ResultCallback callback) {
        post("system/getSplashScreen.do", callback);
    }

}
