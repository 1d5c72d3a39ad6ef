/*
 * Collects request parameters in a map and posts them to a URL through the shared HttpManager.
 */
package com.torsaVex.android.framework;

import android.text.TextUtils;

import com.torsaVex.android.network.HttpManager;
import com.torsaVex.android.ui.callback.ResultCallback;

import java.util.HashMap;

public class RequestParams {

    private HashMap<String, Object> params = new HashMap<>();

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public HashMap<String, Object> getParams() {
        return params;
    }

    public void post(String url, ResultCallback callback) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Posts a copy of the map, so puts made after this call do not change the pending request.
        // An empty URL sends nothing and never calls back.
        HttpManager.getInstance().post(url, new HashMap<>(getParams()), callback);
    }
}
