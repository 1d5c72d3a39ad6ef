/*
 * Builds a two-button confirmation dialog from a layout and wraps it with chained setters for the
 * title, the right-button text and the click handlers. The constructor creates the dialog only if
 * the activity exists and is not destroyed, and show and dismiss check the same condition. Both
 * buttons route through this object's onClick, which calls the matching listener if one was set
 * and otherwise closes the dialog.
 */
package com.torsaVex.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torsaVex.android.R;

public class ConfirmDialog implements View.OnClickListener {

    private Activity activity;

    private Dialog dialog;

    private TextView leftButton;

    private TextView rightButton;

    private TextView titleView;

    private View.OnClickListener leftClickListener;

    private View.OnClickListener rightClickListener;

    public ConfirmDialog(Activity activity) {

        this.activity = activity;

        initDialog();
    }

    /**
     * When the activity is null or destroyed this returns before building anything, so the dialog
     * and all view fields stay null.
     */
    private void initDialog() {
        if (!isActivityAlive()) {
            return;
        }

        dialog = new Dialog(activity, R.style.CommonDialog_Fullscreen);

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.custom_dialog_layout, null);

        dialog.setContentView(dialogView);

        // Taps outside the dialog do not close it, so only the buttons or, by the Dialog default,
        // the back key close it.
        dialog.setCanceledOnTouchOutside(false);

        titleView = (TextView) dialogView.findViewById(R.id.title_tv);

        leftButton = (TextView) dialogView.findViewById(R.id.left_btn_tv);

        rightButton = (TextView) dialogView.findViewById(R.id.right_btn_tv);

        // Both buttons share this object as their listener, and onClick tells them apart by view
        // id.
        leftButton.setOnClickListener(this);

        rightButton.setOnClickListener(this);
    }

    /**
     * Returns this so the setters can be chained before show().
     */
    public ConfirmDialog setLeftListener(View.OnClickListener listener) {
        this.leftClickListener = listener;

        return this;
    }

    public ConfirmDialog setRightListener(View.OnClickListener listener) {
        this.rightClickListener = listener;

        return this;
    }

    public ConfirmDialog setRightText(String content) {
        rightButton.setText(content);

        return this;
    }

    public ConfirmDialog setTitle(String content) {
        titleView.setText(content);

        return this;

    }

    private boolean isActivityAlive() {
        return activity != null && !activity.isDestroyed();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A listener set for a button replaces the default close, so it must call dismiss()
            // itself if the dialog should go away.
            case R.id.left_btn_tv:
                if (leftClickListener != null) {
                    leftClickListener.onClick(view);
                } else {
                    dialog.dismiss();
                }

                break;
            case R.id.right_btn_tv:
                if (rightClickListener != null) {
                    rightClickListener.onClick(view);
                } else {
                    dialog.dismiss();
                }

                break;
            default:
                break;
        }
    }

    public void show() {
        if (dialog != null && isActivityAlive()) {
            try {
                // Closing a dialog that is already showing makes a repeated show() display it
                // again from a closed state.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                Window window = dialog.getWindow();

                if (window != null) {
                    // Drops the decor padding and then sets full width with content height, so the
                    // layout spans the screen from edge to edge.
                    window.getDecorView().setPadding(0, 0, 0, 0);

                    WindowManager.LayoutParams lp = window.getAttributes();

                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;

                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                    window.setAttributes(lp);
                }

                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing() && isActivityAlive()) {
            dialog.dismiss();

            // Clearing the field means later show() calls find no dialog and do nothing, and
            // isShowing() returns false.
            dialog = null;
        }
    }
}
