package com.torsaVex.android.ui.callback;

import android.graphics.Bitmap;

/**
 * Failure and bitmap delivery callbacks for an image load.
 */
public interface ImageListener {

        void onFailure();

        void onLoaded(Bitmap bitmap);

}
