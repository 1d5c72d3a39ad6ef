/*
 * Shows a full-width popup offering album, camera and cancel choices and reports the choice
 * through a PhotoPickListener. While it is open the host activity's window is dimmed to half
 * opacity, and the dismiss listener restores full opacity however the popup closes. Button clicks
 * notify the listener once and close through the base dismiss, while other ways of closing go
 * through the overridden dismiss, which reports a cancel.
 */
package com.torsaVex.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.torsaVex.android.R;

public class PhotoPopupWindow extends PopupWindow implements View.OnClickListener {

    private PhotoPickListener listener;

    private View contentView;

    private View albumView;

    private View cameraView;

    private View cancelView;

    private Activity activity;

    public PhotoPopupWindow(Activity context, PhotoPickListener listener) {
        this.activity = context;

        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the window width and height set below size the popup instead.
        contentView = inflater.inflate(R.layout.popup_window_photo_layout, null);

        initViews();

        setupListeners();

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可获取焦点
        setFocusable(true);

        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The top of the inner photo layout is the boundary: an ACTION_UP above it counts
                // as a tap on the empty area and closes the popup.
                int height = contentView.findViewById(R.id.photo_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Every touch on the content view is consumed, including touches below the
                // boundary that no child handled.
                return true;
            }
        });

        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // Runs on every close path and undoes the dimming applied in showAtLocation.
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.alpha = 1f;
                activity.getWindow().setAttributes(lp);
            }
        });
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Dims the host activity to 0.5 alpha once the popup is shown.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.5f;
        activity.getWindow().setAttributes(lp);
    }

    private void initViews() {
        albumView = contentView.findViewById(R.id.album_tv);
        cameraView = contentView.findViewById(R.id.camera_tv);
        cancelView = contentView.findViewById(R.id.cancel_tv);
    }

    @Override
    public void dismiss() {
        // Closes that do not come from a button, such as the outside tap handled above, are
        // reported as a cancel.
        if (listener != null) {
            listener.onCancelClick();
        }

        super.dismiss();
    }

    private void setupListeners() {
        albumView.setOnClickListener(this);

        cameraView.setOnClickListener(this);

        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_tv:
                if (listener != null) {
                    listener.onAlbumClick();
                }
                break;
            case R.id.camera_tv:
                if (listener != null) {
                    listener.onCameraClick();
                }
                break;
            case R.id.cancel_tv:
                if (listener != null) {
                    listener.onCancelClick();
                }
                break;

            default:
                break;
        }

        // Calls the base dismiss, so a cancel click reports onCancelClick once and album or camera
        // clicks report no cancel; the dismiss listener still restores the alpha.
        super.dismiss();
    }

    public interface PhotoPickListener {
        void onCameraClick();

        void onAlbumClick();

        void onCancelClick();
    }
}
