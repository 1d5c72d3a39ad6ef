/*
 * Shows the entry screen with register, login, terms and privacy-policy links, and can forward
 * straight to login when it is launched with a skip type. start clears the task above any existing
 * instance, passes an optional skip type and message as extras, and finishes the caller. init
 * reads the skip type and dispatches it before hiding the title bar. onClick sends terms and
 * privacy to BaseHtmlActivity with configured URLs and login to LoginActivity, and opens register
 * as a web page whose URL carries channel query parameters. Storage permission is requested on
 * every onCreate.
 */
package com.torsaVex.android.ui.guide;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.torsaVex.android.R;
import com.torsaVex.android.config.ConfigLoader;
import com.torsaVex.android.config.url.UrlKey;
import com.torsaVex.android.device.util.DeviceInfo;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.framework.permission.PermissionHelper;
import com.torsaVex.android.ui.html.BaseHtmlActivity;
import com.torsaVex.android.ui.login.LoginActivity;
import com.torsaVex.android.util.PermissionDialogs;

public class GuideActivity extends BaseActivity implements View.OnClickListener {
    private Button loginButton;
    private Button registerButton;
    private View privacyView;
    private View termsView;

    /**
     * Convenience entry with no skip type and no message, so the guide screen simply shows its
     * buttons.
     */
    public static void start(BaseActivity activity) {
        start(activity, null, null);
    }


    /**
     * An empty type or msg is left out of the intent rather than stored as an empty extra, so
     * handleSkipType later sees null and does nothing. The caller is finished right after
     * starting, which removes it from the back stack in addition to whatever the flags clear.
     */
    public static void start(BaseActivity activity, String type, String msg) {
        Intent i = new Intent(activity, GuideActivity.class);
        if (!TextUtils.isEmpty(type)) {
            i.putExtra("skip_type", type);
        }
        if (!TextUtils.isEmpty(msg)) {
            i.putExtra("message", msg);
        }
        // With CLEAR_TOP, if a GuideActivity already exists in the task, the activities above it
        // are removed and that instance receives the intent.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
        activity.finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        PermissionDialogs.requestStoragePermission(new PermissionHelper(this), null);
    }

    @Override
    public void init() {
        String type = getIntent().getStringExtra("skip_type");
        handleSkipType(type);
        titleBar.setVisibility(View.GONE);
    }

    /**
     * Empty or unknown types return without action and leave the guide shown. Skip_Login and
     * Skip_Login_And_Finish_Login both open login with the passed message, but only the latter
     * finishes this screen, so back from login does not return here. Skip_Forget_Password passes
     * the type itself on to LoginActivity.
     */
    private void handleSkipType(String type) {
        if (TextUtils.isEmpty(type)) {
            return;
        }
        switch (type) {
            case "Skip_Login":
                LoginActivity.start(this, null, getIntent().getStringExtra("message"));
                break;
            case "Skip_Forget_Password":
                LoginActivity.start(this, type);
                break;
            case "Skip_Login_And_Finish_Login":
                LoginActivity.start(this, null, getIntent().getStringExtra("message"));
                finish();
                break;
        }
    }


    @Override
    public void findViews() {
        registerButton = findView(R.id.register_btn);
        loginButton = findView(R.id.login_btn);
        termsView = findView(R.id.tv_terms);
        privacyView = findView(R.id.tv_private_policy);
    }

    @Override
    public void initViewData() {

    }

    @Override
    public void bindListener() {
        registerButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        termsView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_terms:
                BaseHtmlActivity.start(this,
                        ConfigLoader.getUrl(UrlKey.AGREE), getString(R.string.terms));
                break;
            case R.id.tv_private_policy:
                BaseHtmlActivity.start(this,
                        ConfigLoader.getUrl(UrlKey.POLICY), getString(R.string.privacy_policy));
                break;
            case R.id.register_btn: {
                String url = ConfigLoader.getUrl(UrlKey.REGISTER);
                // An empty configured URL passes through unchanged, so no query is appended to
                // nothing. For url "reg" the result is "reg?channelId=C&subChannelId=S&from=sapp",
                // where C and S are read from DeviceInfo at tap time.
                String finalUrl = TextUtils.isEmpty(url) ? url :
                        url + "?channelId=" + DeviceInfo.getInstance().getChannelId() + "&subChannelId="
                                + DeviceInfo.getInstance().getSubId() + "&from=sapp";
                // The intent is built by hand instead of through BaseHtmlActivity.start, so
                // location permission is requested on open and the web view cache is off. No title
                // extra is set, so that screen hides its title bar.
                Intent it = new Intent(this, BaseHtmlActivity.class);
                it.putExtra("URL", finalUrl);
                it.putExtra("request_location_permission", true);
                it.putExtra("web_view_use_cache", false);
                startActivity(it);
                break;
            }
            case R.id.login_btn:
                LoginActivity.start(this);
                break;
            default:
                break;
        }
    }
}
