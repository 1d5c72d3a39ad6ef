/*
 * Callbacks for a load's start, progress, result with fresh-start flag, and final outcome.
 */
package com.torsaVex.android.ui.callback;

public interface LoadListener {

        void onStart();

        void onProgress(int progress);

        void onResult(boolean freshStart);

        void onFinish(boolean success, String message, Exception exception);

}
