package com.torsaVex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsaVex.android.R;
import com.torsaVex.android.network.HttpManager;
import com.torsaVex.android.ui.callback.ImageListener;

/**
 * 存在验证码图片的输入框布局
 */
public class InputItemLayoutWithCodeImage extends InputItemLayout{
	private ImageView codeImage;
	private OnRefreshListener refreshListener;
	private View progressLayout;
	private TextView refreshText;

	public InputItemLayoutWithCodeImage(Context context) {
		super(context);
		initView();
	}

	public InputItemLayoutWithCodeImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * This runs after the base constructor and replaces the default right-slot content with the
	 * code image. It needs right_always_visible to stay shown when the field loses focus.
	 */
	private void initView(){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.code_image_item,null);
		setRightView(view);
		codeImage = (ImageView) view.findViewById(R.id.code_image);
		progressLayout = view.findViewById(R.id.progress_layout);
		refreshText = (TextView) view.findViewById(R.id.refresh_txt);
		refreshText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		refreshText.getPaint().setAntiAlias(true);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while loading, to avoid duplicate refreshes. The spinner shows
				// even without a listener and stays until hideProgress or loadCode finishes.
				if (progressLayout.getVisibility() != View.VISIBLE) {
					if (refreshListener != null)
						refreshListener.onRefresh();
					showProgress();
				}
			}
		});
	}

	private void showProgress() {
		progressLayout.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		progressLayout.setVisibility(View.GONE);
	}

	public void loadCode(String imgUrl) {
		// A null or empty URL does nothing and leaves the spinner as it was.
		if (!TextUtils.isEmpty(imgUrl)) {
			showProgress();
			HttpManager.getInstance().loadBitmap(imgUrl, new ImageListener() {
				@Override
				public void onLoaded(Bitmap bitmap) {
					hideProgress();
					codeImage.setImageBitmap(bitmap);
				}

				@Override
				public void onFailure() {
					// On failure the previous image is kept.
					hideProgress();
				}
			});
		}
	}

	public interface OnRefreshListener{
		void onRefresh();
	}
	public void setRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}
}
