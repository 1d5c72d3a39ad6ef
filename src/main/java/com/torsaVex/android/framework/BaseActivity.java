/*
 * Base screen class that registers each activity with ActivityStack, locks portrait orientation
 * and styles the status bar. It also reports resume and pause to the stats agent and slides in new
 * screens. setContentView nests the subclass layout inside a shared layout with a title bar, then
 * runs the four abstract setup hooks in a fixed order. A single lazily created progress dialog
 * backs the loading helpers and is dismissed on destroy.
 */
package com.torsaVex.android.framework;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.analytics.agent.StatsAgent;
import com.torsaVex.android.R;
import com.torsaVex.android.util.ToastUtil;
import com.torsaVex.android.widget.BaseTitleBar;

public abstract class BaseActivity extends AppCompatActivity {

    protected BaseTitleBar titleBar;
    private FrameLayout contentLayout;
    protected ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first, so getTopActivity already returns this screen while it sets itself up.
        ActivityStack.getInstance().pushActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            Drawable background = getResources().getDrawable(R.drawable.window_bg);
            window.setStatusBarColor(getResources().getColor(R.color.transparent));
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setBackgroundDrawable(background);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The same slide is applied after every start, including startActivityForResult below, so
        // all forward navigation looks alike.
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsAgent.onPause(this);
    }

    public abstract void init();

    public abstract void findViews();

    public abstract void bindListener();

    public abstract void initViewData();

    // Wraps the given layout in the shared base layout with the title bar
    @Override
    public void setContentView(int layoutResID) {
        // Inflated with a null parent, so the root's own layout params are dropped; the content
        // view gets explicit match-parent params instead.
        View contentView = getLayoutInflater().inflate(R.layout.activity_base, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentLayout = (FrameLayout) contentView.findViewById(R.id.content_layout);
        View view = getLayoutInflater().inflate(layoutResID, null);
        contentLayout.addView(view, layoutParams);
        super.setContentView(contentView);
        // The title bar is wired before the hooks run, so they can call setTitle or use titleBar;
        // calling setTitle before setContentView hits a null titleBar.
        initTitleBar();
        // The hooks run in this order on each setContentView call, so a second call repeats all of
        // them.
        init();
        findViews();
        bindListener();
        initViewData();
    }

    private void initTitleBar() {
        titleBar = findView(R.id.title_bar);
        // The back button hides the keyboard before closing the screen.
        titleBar.setLeftButton(R.drawable.back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                BaseActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy, so the dialog's window goes away while the activity
        // window still exists.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
        // Unregisters from the shared stack.
        ActivityStack.getInstance().popActivity(this);
    }

    public void hideSoftInput() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (null != this.getCurrentFocus()) {
            manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Unchecked cast: a wrong type parameter fails with ClassCastException at the call site.
     */
    protected <T extends View> T findView(int view) {
        return (T) findViewById(view);
    }

    public void setTitle(String title) {
        titleBar.setTitleText(title);
    }

    @Override
    public void setTitle(int title) {
        titleBar.setTitleText(title);
    }
    public void showToastShort(int messageId) {
        ToastUtil.showToastRes(this, messageId, Toast.LENGTH_SHORT);
    }

    public void showLoading(CharSequence message,boolean isCancelable){
        if(loadingDialog==null){
            // Created once and reused; later calls only update the message and cancelability.
            loadingDialog=new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
        }
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(isCancelable);
        // Shown only when not already visible and the activity is not finishing.
        if(loadingDialog!=null&&!loadingDialog.isShowing()&&loadingDialog.getWindow()!=null&&!isFinishing()){
            loadingDialog.show();
        }
    }
    public void hideLoading(){
        // Dismissal is skipped once the activity is destroyed or finishing; onDestroy then
        // dismisses the dialog directly.
        if(loadingDialog!=null&&loadingDialog.isShowing()&&loadingDialog.getWindow()!=null&&!isDestroyed()&&!isFinishing()){
            loadingDialog.dismiss();
        }
    }
}
