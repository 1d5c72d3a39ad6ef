package com.torsaVex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torsaVex.android.R;
import com.torsaVex.android.util.DensityUtils;

/**
 * 输入条目布局封装
 */
public class InputItemLayout extends RelativeLayout {
    private View divider;

    private OnTextChangeListener textChangeListener;
    private OnEditFocusChangeListener focusChangeListener;

    private ImageView leftIcon;
    private ImageView rightIcon;

    private FrameLayout leftLayout;
    private FrameLayout rightLayout;

    protected EditText editText;
    /**
     * 是否一直显示右侧layout
     */
    private boolean rightAlwaysVisible ;

    public InputItemLayout(Context context) {
        this(context, null);
    }

    public InputItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflating must come before initViews so that findViewById finds the children. Listeners are
     * attached last, so text set from attributes fires no callbacks. setupListeners runs inside
     * this constructor, before subclass field initializers, so overrides may only register
     * listeners and must not read subclass fields there.
     */
    public InputItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_input_item,
                this, true);
        initViews();
        applyAttributes(attrs);
        setupListeners();
    }

    private void initViews() {
        leftIcon = (ImageView) findViewById(R.id.left_icon);
        rightIcon = (ImageView) findViewById(R.id.right_icon);
        leftLayout = (FrameLayout) findViewById(R.id.left_layout);
        rightLayout = (FrameLayout) findViewById(R.id.right_layout);
        editText = (EditText) findViewById(R.id.edittext);
        divider = findViewById(R.id.vline);
    }

    protected void setupListeners() {
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Unless rightAlwaysVisible is set, the right layout is shown only while the field
                // has focus and is non-empty, and it is hidden on blur. Content placed there by a
                // subclass is therefore hidden too.
                if(!rightAlwaysVisible) {
                    if (hasFocus) {
                        rightLayout.setVisibility(editText.getText().toString().length() > 0 ? VISIBLE : GONE);
                    } else {
                        rightLayout.setVisibility(GONE);
                    }
                }
                if (focusChangeListener != null)
                    focusChangeListener.onFocusChange(v, hasFocus);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The focus check keeps a setText on an unfocused field from showing the right
                // layout.
                if(s!=null&&!rightAlwaysVisible&&editText.hasFocus())
                rightLayout.setVisibility(s.toString().length() > 0 ? VISIBLE : GONE);
                if (textChangeListener != null) {
                    // Listeners get the filterText output, so a subclass can strip formatting
                    // before callers see the text.
                    textChangeListener.onTextChanged(filterText(s.toString()));
                }
            }
        });
        // A click clears the text, which fires afterTextChanged and so hides the layout again. A
        // child view with its own click listener takes the tap instead.
        rightLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
    }

    /**
     * This is a hook for subclasses. The default passes text through unchanged.
     */
    protected String filterText(String text) {
        return text;
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.InputItemLayout);

        // CONTENT TEXT
        CharSequence name = typedArray.getText(R.styleable.InputItemLayout_input_text);
        if (name != null) {
            setContentText(name);
        }
        rightAlwaysVisible = typedArray.getBoolean(R.styleable.InputItemLayout_right_always_visible,false);

        CharSequence text = typedArray.getText(R.styleable.InputItemLayout_input_hint);
        if (text != null) {
            setContentTextHint(text);
        }

        int textHintColor = typedArray.getColor(
                R.styleable.InputItemLayout_input_hint_color, ContextCompat.getColor(getContext(),
                        R.color.list_item_hint_color));

        setContentTextHintColor(textHintColor);
        // CONTENT TEXT STYLE

        float titleTextSize = typedArray.getDimension(
                R.styleable.InputItemLayout_input_text_size,
                DensityUtils.sp2px(getContext(), 14.0F));
        // getDimension returns pixels but setTextSize(float) expects sp, so the value is converted
        // back. The 14sp default gives 14.
        editText.setTextSize(DensityUtils.px2sp(getContext(),
                titleTextSize));
        int titleTextColor = typedArray.getColor(
                R.styleable.InputItemLayout_input_text_color,
                ContextCompat.getColor(getContext(), R.color.list_item_content_color));
        editText.setTextColor(titleTextColor);

        // LEFT ICON
        Drawable drawableLeft = typedArray
                .getDrawable(R.styleable.InputItemLayout_left_icon);
        if (drawableLeft != null) {
            setLeftIcon(drawableLeft);
        }

        Drawable drawableRight = typedArray
                .getDrawable(R.styleable.InputItemLayout_right_icon);
        if (drawableRight != null) {
            setRightIcon(drawableRight);
        }
        if (!typedArray.getBoolean(R.styleable.InputItemLayout_right_icon_visible, true)) {
            rightIcon.setVisibility(GONE);
        }

        // -1 means no limit, while 0 would accept nothing. setFilters replaces any filters
        // declared in the layout XML.
        int maxLength = typedArray.getInteger(R.styleable.InputItemLayout_input_max_length, -1);
        if (maxLength > -1) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(filters);
        }
        // Codes are 1 number, 2 password, 3 text, 4 email. -1 or any other value leaves the XML
        // input type unchanged.
        setEditTextType(typedArray.getInteger(R.styleable.InputItemLayout_input_type, -1));

        if (!typedArray.getBoolean(R.styleable.InputItemLayout_divider_visible, true)) {
            divider.setVisibility(GONE);
        }
        //右侧layout的显示
        boolean rightVisible = typedArray
                .getBoolean(R.styleable.InputItemLayout_right_layout_visible, true);
        // right_always_visible overrides right_layout_visible. If both are off defaults, the
        // layout keeps its XML visibility.
        if (rightAlwaysVisible) {
            rightLayout.setVisibility(VISIBLE);
        }else if(!rightVisible){
            rightLayout.setVisibility(GONE);
        }
        // The TypedArray must be recycled only after the last read.
        typedArray.recycle();
    }

    private void setEditTextType(int type) {
        switch (type) {
            case 1:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 2:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case 3:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case 4:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
        }
    }

    public void setContentText(CharSequence text) {
        editText.setText(text);
    }

    /**
     * This replaces whatever the left slot held.
     */
    public void setLeftView(View v) {
        leftLayout.removeAllViews();
        leftLayout.addView(v);
    }
    public void setInputType(int type) {
        editText.setInputType(type);
    }
    /**
     * This replaces whatever the right slot held, including the default clear content.
     */
    public void setRightView(View v) {
        rightLayout.removeAllViews();
        rightLayout.addView(v);
    }

    public void setLeftIcon(int resId) {
        leftIcon.setImageResource(resId);
    }

    public void setLeftIcon(Drawable drawable) {
        leftIcon.setImageDrawable(drawable);
    }

    public void setLeftIconVisible(int visibility) {
        leftIcon.setVisibility(visibility);
    }

    public void setRightIcon(int resId) {
        rightIcon.setImageResource(resId);
    }

    public void setRightIcon(Drawable drawable) {
        rightIcon.setBackground(drawable);
    }

    public void setRightIconVisible(int visibility) {
        rightIcon.setVisibility(visibility);
    }

    public void setRightLayoutVisible(int visible) {
        rightLayout.setVisibility(visible);
    }
    public void setLeftLayoutVisible(int visible) {
        leftLayout.setVisibility(visible);
    }

    /**
     * The int goes to setTextSize as sp.
     */
    public void setTitleTextSize(int size){
        editText.setTextSize(size);
    }

    /**
     * This takes a color resource id, not a color value. setContentTextColor does the same, while
     * setContentTextHintColor takes a resolved color.
     */
    public void setTitleTextColor(int resId){
        editText.setTextColor(ContextCompat.getColor(getContext(), resId));
    }

    public void setContentTextHint(CharSequence text) {
        editText.setHint(text);
    }

    public void setContentTextHintColor(int color) {
        editText.setHintTextColor(color);
    }

    public void setContentTextHint(int resId) {
        editText.setHint(getResources().getString(resId));
    }

    public void setContentTextColor(int color) {
        editText.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    /**
     * This returns the live, unfiltered Editable, so the phone subclass still includes its
     * separators.
     */
    public CharSequence getContentText() {
        return editText.getText();
    }

    public interface OnTextChangeListener {
        void onTextChanged(String text);
    }

    public void setListener(OnTextChangeListener listener) {

        this.textChangeListener = listener;
    }

    public interface OnEditFocusChangeListener {
        void onFocusChange(View v, boolean hasFocus);
    }

    /**
     * The view is made focusable first, because requestFocus does nothing on a view that isn't
     * focusable.
     */
    public void focusEditText() {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    public void setOnEditTextFocusChangeListener(OnEditFocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    public void clearContent() {
        editText.setText("");
    }
}
