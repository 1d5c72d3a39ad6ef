/*
 * Callbacks for a request's start, failure, success body, server error code and message, and
 * finish.
 */
package com.torsaVex.android.ui.callback;

public interface ResultCallback {

        void onStart();

        void onFailure(Exception exception);

        void onSuccess(String responseString);

        void onResponse(String errorCode, String errorMessage);

        void onFinish();

}
