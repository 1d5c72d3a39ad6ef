package com.torsaVex.android.ui.callback;

/**
 * Progress callbacks for a load.
 */
public interface LoadListener {

        void onStart();

        void onProgress(int progress);

        void onResult(boolean success);

        void onError(boolean success, String errorMsg, Exception exception);

}
