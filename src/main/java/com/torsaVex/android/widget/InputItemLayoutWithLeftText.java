package com.torsaVex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaVex.android.R;

/**
 * 左侧带文字标题的输入框布局
 */
public class InputItemLayoutWithLeftText extends InputItemLayout{
    private TextView nameText;

	public InputItemLayoutWithLeftText(Context context) {
		super(context);
		initTitleView();
	}

	public InputItemLayoutWithLeftText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTitleView();
	}

	private void initTitleView(){
		// The view is inflated without a parent, so the XML root size is lost and the width is set
		// here from a dimen at full height.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.set_new_password_textview,null);
        LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams( (int)getResources().getDimension(R.dimen.input_item_width_text_width), LinearLayout.LayoutParams.MATCH_PARENT);

		view.setLayoutParams(layoutParams);
		setLeftView(view);
         nameText = (TextView) view.findViewById(R.id.name);
	}

    /**
     * titleRid is a string resource id.
     */
    public void setTitleName(int titleRid){
        nameText.setText(titleRid);
    }

}
