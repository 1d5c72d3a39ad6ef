package com.torsaVex.android.ui.callback;

import android.graphics.Bitmap;

/**
 * Start and bitmap delivery callbacks for an image load.
 */
public interface ImageListener {

        void onStart();

        void onLoaded(Bitmap bitmap);

}
