/*
 * Provides a verification-code input made of a text field, a request button and a progress bar
 * inflated into this frame. Callers drive the button through a request cycle: startRequest shows
 * the spinner and blanks and disables the button, showCountdown writes the remaining seconds and
 * keeps it disabled, and finishRequest or resetRequestButton bring back the enabled button with
 * its label. Text in the field is forwarded to an optional listener after each change.
 */
package com.torsaVex.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.torsaVex.android.R;

/**
 * 验证码组件，包括输入框，请求按钮，进度条
 */
public class MessageCodeLayout extends FrameLayout {
    private EditText editText;
    private EditContentListener editContentListener;
    private Button requestButton;
    private ProgressBar progressBar;
    /**
     * Picks the label that getBtnContent restores; it starts true, which gives the repeat-request
     * wording.
     */
    private boolean repeatMode = true;

    public MessageCodeLayout(Context context) {
        super(context);
        initView();
    }

    public MessageCodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MessageCodeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * All three constructors run this, so the child views exist however the view is created.
     */
    private void initView() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.message_code_layout, null);
        addView(rootView);
        bindViews(rootView);
    }

    private void bindViews(View rootView) {
        editText = (EditText) rootView.findViewById(R.id.edittext);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        requestButton = (Button) rootView.findViewById(R.id.request_code);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs after every edit, including text set by setEditText or cleared by
            // clearEditText, and passes the whole current content rather than the changed range.
            @Override
            public void afterTextChanged(Editable s) {
                if (editContentListener != null) {
                    editContentListener.onContentChanged(s.toString());
                }
            }
        });
    }

    /**
     * 设置按钮的点击事件
     *
     * @param listener
     */
    public void setBtnListener(OnClickListener listener) {
        // Replaces any click listener set before.
        requestButton.setOnClickListener(listener);
    }

    /**
     * 请求结束时实现的操作
     */
    public void finishRequest() {
        setProgressBarVisibility(false);
        setBtnEnable(true);
        setBtnText(getBtnContent());
    }

    /**
     * 请求开始时实现的操作
     */
    public void startRequest() {
        setProgressBarVisibility(true);
        setBtnEnable(false);
        // The label is emptied so that only the progress bar shows the pending request while the
        // button cannot be pressed again.
        setBtnText("");
    }

    /**
     * 显示验证码请求倒计时
     *
     * @param second
     */
    public void showCountdown(int second) {
        // The format string gets the seconds as its single argument; for second = 30 the button
        // shows that resource's text with 30 filled in, and it stays disabled until reset.
        setBtnText(String.format(getResources().getString(R.string.repeat_code_time), second));
        setProgressBarVisibility(false);
        setBtnEnable(false);
    }

    /**
     * 重置验证码按钮
     */
    public void resetRequestButton() {
        // Ends in the same state as finishRequest, with the label restored, the spinner hidden and
        // the button enabled; only the order of steps differs.
        setBtnText(getBtnContent());
        setProgressBarVisibility(false);
        setBtnEnable(true);
    }

    private String getBtnContent() {
        // true gives the repeat-request string and false gives the first-request string.
        return repeatMode ? getResources().getString(R.string.repeat_request_code) : getResources().getString(R.string.request_check_code_txt);
    }

    private void setBtnText(String text) {
        requestButton.setText(text);
    }

    private void setBtnEnable(boolean enable) {
        requestButton.setEnabled(enable);
    }


    private void setProgressBarVisibility(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnEditContentListener(EditContentListener listener) {
        this.editContentListener = listener;
    }

    /**
     * 将EditText内容变化进行回调
     */
    public interface EditContentListener {
        void onContentChanged(String content);
    }

    public void setEditTextHideTxt(int res) {
        // Takes a string resource id, not text, for the hint.
        editText.setHint(res);
    }

    public void clearEditText() {
        editText.setText("");
    }

    public void setEditText(String text) {
        editText.setText(text);
    }

    public void requestEditFocus(){
        // Focusability is turned on first, since requestFocus has no effect on a view that cannot
        // take focus.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }
}
