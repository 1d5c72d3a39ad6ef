/*
 * Hosts a web page in a WebViewController and routes lifecycle events, activity and permission
 * results, and back navigation to it. Intent extras written by the start overloads drive setup.
 * init builds the controller, findViews attaches it to the container, and initViewData loads the
 * URL. bindListener then shows or hides the error page and the skip link as loading progresses.
 * Back and finish first ask the controller whether the screen may close, while the skip link and
 * h5CallFinish close it unconditionally.
 */
package com.torsaVex.android.ui.html;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsaVex.android.R;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.framework.permission.PermissionHelper;
import com.torsaVex.android.html.WebViewController;
import com.torsaVex.android.util.PermissionDialogs;

/**
 * webView基础加载页面
 */
public class BaseHtmlActivity extends BaseActivity {
    /**
     * Created in init and used by every later callback; each method that touches it assumes init
     * has already run.
     */
    private WebViewController htmlController;
    private FrameLayout htmlContainer;
    private View errorPage;
    private View refreshButton;
    private TextView skipTextView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.layout_html);
        // Only screens opened with request_location_permission=true ask for location here, such as
        // the register page from the guide; the start overloads never set it.
        boolean required = getIntent().getBooleanExtra("request_location_permission", false);
        if (required) {
            PermissionDialogs.requestLocationPermission(new PermissionHelper(this), null);
        }
        Log.i("rade3", "url:" + getIntent().getStringExtra("URL"));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the controller receives the results of activities it launched; permission
        // results are forwarded the same way below.
        htmlController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void init() {
        // A missing or empty title hides the whole title bar instead of showing a blank one.
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            titleBar.setTitleText(title);
        } else {
            titleBar.setVisibility(View.GONE);
        }
        boolean useCache = getIntent().getBooleanExtra("web_view_use_cache", false);
        htmlController = new WebViewController(this, null, useCache);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        htmlController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is told it is visible (1) while resumed and hidden (0) while paused.
        htmlController.dispatchVisibilityChange(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        htmlController.dispatchVisibilityChange(0);
    }

    @Override
    public void findViews() {
        htmlContainer = findView(R.id.html_layout);
        errorPage = findView(R.id.error_page);
        refreshButton = findView(R.id.refresh_btn);
        skipTextView = findView(R.id.skip_tv);
        // Needs htmlController from init. The same container is passed back to destroyView in
        // onDestroy.
        htmlController.attachTo(htmlContainer);
    }

    @Override
    public void initViewData() {
        String url = getIntent().getStringExtra("URL");
        // The controller is configured before the first load. If the intent has no URL extra, null
        // goes straight to loadUrl.
        htmlController.setup();
        htmlController.loadUrl(url);
    }

    @Override
    public void bindListener() {
        // onLoadStart hides the error page, so a retry starts clean. onError shows it.
        // onPageLoaded dismisses the loading dialog opened by the refresh button and reveals the
        // skip link only when show_skip_tv was true.
        htmlController.setPageListener(new WebViewController.PageListener() {
            @Override
            public void onError() {
                errorPage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageLoaded() {
                hideLoading();
                if (getIntent().getBooleanExtra("show_skip_tv", false)) {
                    skipTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadStart() {
                errorPage.setVisibility(View.GONE);
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads the intent's original URL, not whatever page is current. The
                // loading message stays until onPageLoaded hides it.
                showLoading(getString(R.string.reload_web_page), false);
                htmlController.loadUrl(getIntent().getStringExtra("URL"));
            }
        });
        skipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls BaseActivity.finish directly to bypass this class's finish override, so
                // the controller's back handling cannot keep the screen open.
                BaseHtmlActivity.super.finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        htmlController.destroyView(htmlContainer);
    }

    /**
     * The screen closes only when handleBack returns true; a false result keeps the activity open.
     * onBackPressed follows the same rule.
     */
    @Override
    public void finish() {
        if (htmlController.handleBack()) {
            super.finish();
        }
    }

    /**
     * Closes without consulting handleBack, unlike finish.
     */
    public void h5CallFinish() {
        super.finish();
    }

    /**
     * Passes the flag to the controller, whose handleBack result then decides whether finish and
     * back close this screen.
     */
    public void setCanGoBack(boolean canGoBack) {
        htmlController.setBackEnabled(canGoBack);
    }

    @Override
    public void onBackPressed() {
        if (htmlController.handleBack()) {
            super.onBackPressed();
        }
    }

    public static void start(Context c, String url) {
        start(c, url, null);
    }

    public static void start(Context c, String url, String title) {
        start(c, url, title, false);
    }

    public static void start(Context c, String url, String title, boolean showSkipBtn) {
        start(c, url, title, showSkipBtn, false);
    }

    /**
     * Every start overload ends here. show_skip_tv and web_view_use_cache are always written,
     * defaulting to false through the shorter overloads, while title is set only when non-null.
     */
    public static void start(Context c, String url, String title, boolean showSkipBtn, boolean useCache) {
        Intent i = new Intent(c, BaseHtmlActivity.class);
        i.putExtra("URL", url);
        i.putExtra("show_skip_tv", showSkipBtn);
        i.putExtra("web_view_use_cache", useCache);
        if (title != null) {
            i.putExtra("title", title);
        }
        c.startActivity(i);
    }
}
