/*
 * A FrameLayout title bar that inflates layout_title_bar into itself and keeps its left image and
 * title text for the setters. setLeftButton sets the icon and listener and makes the button
 * visible, and hideBackButton removes it from layout. setLeftListener swaps only the click
 * handler, leaving icon and visibility as they were.
 */
package com.torsaVex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsaVex.android.R;

/**
 * 页面顶部标题栏：左侧返回按钮和居中标题
 */
public class BaseTitleBar extends FrameLayout {
    private ImageView leftButton;
    private TextView titleText;

    public BaseTitleBar(Context context) {
        this(context, null);
    }

    public BaseTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this view as root attaches the layout's views as children, which is why
        // the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_title_bar, this);
        leftButton = (ImageView) findViewById(R.id.title_left_btn);
        titleText = (TextView) findViewById(R.id.title_text);
    }

    public void setLeftButton(int icon, OnClickListener listener) {
        leftButton.setImageResource(icon);
        leftButton.setOnClickListener(listener);
        leftButton.setVisibility(VISIBLE);
    }

    public void setLeftListener(OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    public void setTitleText(String title) {
        titleText.setText(title);
    }

    public void setTitleText(int title) {
        titleText.setText(title);
    }

    public void hideBackButton() {
        leftButton.setVisibility(GONE);
    }
}
