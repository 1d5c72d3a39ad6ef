/*
 * Wraps one WebView for a screen. It takes the view from WebViewPool or builds a new one, wires
 * the chrome, page and download handlers, forwards network and visibility events to the page, and
 * tears the view down. The host must call setup before loadUrl, and must route its
 * onActivityResult and onRequestPermissionsResult here, because the file chooser flow spans those
 * calls. A chooser request stores fileCallback or filesCallback, a popup asks for camera or album
 * after a permission check, and the result or any cancel answers and clears the stored callback.
 * PageListener receives load start, finish and error events.
 */
package com.torsaVex.android.html;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.torsaVex.android.R;
import com.torsaVex.android.WebEventDispatcher;
import com.torsaVex.android.api.header.HeaderBuilder;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.framework.permission.PermissionHelper;
import com.torsaVex.android.html.bridge.ZAJsBridge;
import com.torsaVex.android.push.PushMessageManager;
import com.torsaVex.android.ui.main.fragment.BaseTabFragment;
import com.torsaVex.android.util.NetworkChangeManager;
import com.torsaVex.android.util.ToastUtil;
import com.torsaVex.android.widget.PhotoPopupWindow;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * WebView控制类，新建多个webview时直接构建该类
 */
@SuppressWarnings("All")
public class WebViewController implements NetworkChangeManager.NetworkListener {

    private BaseActivity activity;
    private WebView webView;
    /**
     * The file the camera writes to. It is kept between openCamera and onActivityResult because
     * the camera result returns the picture in this file, not in the intent.
     */
    private Uri cameraUri;
    /**
     * Only one of these two is set per chooser request, depending on which WebChromeClient entry
     * point the page used. Each is answered once and then nulled, so a later result cannot answer
     * it twice.
     */
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> filesCallback;
    private boolean backEnabled = true;
    /**
     * A pooled view arrives already configured by WebViewPool, so setup skips WebViewConfigurator
     * for it.
     */
    private boolean pooled = false;
    /**
     * When non-null, activities are started through this fragment so the result comes back to the
     * fragment; otherwise the activity is used.
     */
    private BaseTabFragment resultStarter;
    private PermissionHelper permissionHelper;
    private PageListener listener;

    /**
     * A pooled view was created with the application context. A new one uses the activity. The
     * network listener registered here is removed only in destroyView.
     */
    public WebViewController(BaseActivity activity, BaseTabFragment resultStarter, boolean pooled) {
        this.activity = activity;
        this.resultStarter = resultStarter;
        this.pooled = pooled;
        if (pooled) {
            webView = WebViewPool.getInstance().acquire();
        } else {
            webView = new WebView(this.activity);
        }
        webView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
        // init Listener
        NetworkChangeManager.getInstance().registerListener(activity, this);
        permissionHelper = new PermissionHelper(activity);
    }

    public void attachTo(FrameLayout container) {
        container.addView(webView);
    }

    public void dispatchVisibilityChange(int visibilityChange) {
        WebEventDispatcher.dispatchVisibilityChange(webView, visibilityChange);
    }

    public void dispatchUpgradeVisible(int visible) {
        WebEventDispatcher.dispatchUpgradeVisible(webView, visible);
    }

    public void setBackEnabled(boolean enable) {
        backEnabled = enable;
    }

    /**
     * Must run before loadUrl. Without it the page client is missing, so link interception, the
     * file chooser and PageListener callbacks do not happen. The view is also added to
     * PushMessageManager, which destroyView removes it from again.
     */
    public void setup() {
        if (!pooled) {
            WebViewConfigurator.configure(webView);
        }
        webView.setWebChromeClient(createChromeClient());
        webView.setWebViewClient(createWebViewClient());
        webView.setDownloadListener(new FileDownloadListener());
        PushMessageManager.getInstance().addWebView(webView);
    }

    /**
     * An empty url is ignored and no listener event fires. Cookies are written before loading so
     * the first request already carries them.
     */
    public void loadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (isCookieSyncEnabled()) {
                syncCookies(url);
            }
            if (webView != null) {
                if (listener != null) {
                    listener.onLoadStart();
                }
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Returns false when the WebView went back in its own history, meaning the host should not
     * close. Returns true when the host should handle back itself: when there is no history,
     * backEnabled is off, or the view is gone.
     */
    public boolean handleBack() {
        if (webView != null && webView.canGoBack() && backEnabled) {
            webView.goBack();
            return false;
        }
        return true;
    }

    @Override
    public void onNetworkChanged(int networkState) {
        WebEventDispatcher.dispatchNetworkChange(webView, networkState);
    }

    /**
     * Builds a timestamped name under the public Pictures directory. Example: a photo at 14:03:05
     * on a given day becomes IMG_<yyyyMMdd>_140305.jpg. Request code 2 marks a camera result in
     * onActivityResult.
     */
    private void openCamera() {
        String storagePosition = Environment.getExternalStorageDirectory() + File.separator +
                Environment.DIRECTORY_PICTURES + File.separator;
        CharSequence timeStamp = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA));
        String photoName = "IMG_" + timeStamp + ".jpg";
        cameraUri = Uri.fromFile(new File(storagePosition + photoName));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        if (resultStarter != null) {
            resultStarter.startForResult(intent, 2);
        } else {
            activity.startActivityForResult(intent, 2);
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Every option ends the chooser. Camera and album open an app after their permissions are
     * granted. A denial or the cancel button answers the stored callback with null, which lets the
     * page open a chooser again.
     */
    private void showPhotoSourceDialog() {
        PhotoPopupWindow pop = new PhotoPopupWindow(activity, new PhotoPopupWindow.PhotoPickListener() {
            @Override
            public void onCameraClick() {
                permissionHelper.request(new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted(String... permissions) {
                        openCamera();
                    }

                    @Override
                    public void onDenied(String... permissions) {
                        cancelFileChooser();
                    }
                }, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            @Override
            public void onAlbumClick() {
                permissionHelper.request(new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted(String... permissions) {
                        openFileBrowser();
                    }

                    @Override
                    public void onDenied(String... permissions) {
                        cancelFileChooser();
                    }
                }, Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            @Override
            public void onCancelClick() {
                cancelFileChooser();
            }
        });
        pop.showAtLocation(webView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Lets the user pick any openable image. Request code 1 marks an album result.
     */
    private void openFileBrowser() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        if (resultStarter != null) {
            resultStarter.startForResult(Intent.createChooser(i, "File Browser"), 1);
        } else {
            activity.startActivityForResult(Intent.createChooser(i, "File Browser"), 1);
        }
    }

    /**
     * Code 1 passes the picked Uri from the intent, which may be null when no data came back. Code
     * 2 passes the stored cameraUri. Any result code other than OK or CANCELED leaves the
     * callbacks pending.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (fileCallback != null) {
                        Uri result = data == null ? null : data.getData();
                        fileCallback.onReceiveValue(result);
                        fileCallback = null;
                    }
                    if (filesCallback != null) {
                        Uri result = data == null ? null : data.getData();
                        filesCallback.onReceiveValue(new Uri[]{result});
                        filesCallback = null;
                    }
                    break;
                case 2:
                    if (fileCallback != null) {
                        fileCallback.onReceiveValue(cameraUri);
                        fileCallback = null;
                    }
                    if (filesCallback != null) {
                        filesCallback.onReceiveValue(new Uri[]{cameraUri});
                        filesCallback = null;
                    }
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            cancelFileChooser();
        }
    }

    /**
     * Answering with null tells the WebView that nothing was chosen. The WebView needs an answer
     * to each chooser request before it can show another.
     */
    private void cancelFileChooser() {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        if (filesCallback != null) {
            filesCallback.onReceiveValue(null);
            filesCallback = null;
        }
    }

    public class ChromeClient extends WebChromeClient {

        /**
         * The page waits until a button is pressed, since the dialog cannot be cancelled. The
         * final false argument passed to invoke stops the answer from being stored.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissionsCallback callback) {
            // The user answers for each page that asks; the answer is not remembered.
            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(origin + " 请求获取您的位置");
            builder.setPositiveButton("允许", answer);
            builder.setNegativeButton("拒绝", answer);
            builder.setCancelable(false);
            builder.create().show();
        }

        /**
         * Chooser entry point used by older WebView versions, which take a single Uri.
         */
        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            fileCallback = uploadMsg;
            showPhotoSourceDialog();
        }

        /**
         * Returning true claims the request. The callback must then be answered later, which
         * onActivityResult or cancelFileChooser does.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            filesCallback = filePathCallback;
            showPhotoSourceDialog();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Alert");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok,
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            builder.setCancelable(false);
            builder.create().show();
            return true;
        }
    }

    private class FileDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(downloadIntent);
        }
    }

    public class PageClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (listener != null) {
                listener.onPageLoaded();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Log.i("rade3", "url:" + url);
            if (url.contains("platformapi/startApp")) {
                openIntentUrl(url);
            } else if (url.contains("platformapi") && url.contains("startApp")) {
                openIntentUrl(url);
            } else if (url.startsWith("alipays:")) {
                return true;
            } else if (url.startsWith("tel:")) {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(it);
            } else if (url.startsWith("zajsbridge")) {
                ZAJsBridge.callJava(webView, url, activity);
            } else if (url.startsWith("weixin://wap/pay?")) {
                if (isWeChatInstalled()) {
                    Intent payIntent = new Intent();
                    payIntent.setAction(Intent.ACTION_VIEW);
                    payIntent.setData(Uri.parse(url));
                    activity.startActivity(payIntent);
                } else {
                    ToastUtil.showToast(activity, "请安装微信客户端或更换为支付宝支付");
                }
            } else {
                webView.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            if (listener != null && !TextUtils.isEmpty(failingUrl) && (failingUrl.endsWith(".html") || failingUrl.contains("html?"))) {
                listener.onError();
            }
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            String url = webResourceRequest.getUrl().toString();
            if (listener != null && !TextUtils.isEmpty(url) && (url.endsWith(".html") || url.contains("html?"))) {
                listener.onError();
            }
        }
    }

    /**
     * The url is parsed as an intent: URI. The BROWSABLE category is added and the explicit
     * component and selector are cleared, so the system picks a matching app. A parse failure or
     * no handler shows the install hint toast.
     */
    private void openIntentUrl(String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(activity, "请安装支付宝客户端或更换为微信支付");
        }
    }

    /**
     * Searches the installed packages for the package named below. A null or empty package list
     * counts as installed, so the pay intent is still tried.
     */
    private boolean isWeChatInstalled() {
        PackageManager pm = activity.getPackageManager();
        List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
        if (null != installedPackages && installedPackages.size() > 0) {
            for (int i = 0; i < installedPackages.size(); ++i) {
                if (installedPackages.get(i).packageName.equals("com.tencent.mm")) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Overridable hooks, so a subclass can supply its own clients or turn off cookie sync while
     * keeping setup unchanged.
     */
    protected WebChromeClient createChromeClient() {
        return new ChromeClient();
    }

    protected WebViewClient createWebViewClient() {
        return new PageClient();
    }

    protected boolean isCookieSyncEnabled() {
        return true;
    }

    /**
     * Session cookies are removed first, then each tracking parameter is written as a cookie for
     * the app.example domain at path /. Returns whether any cookie is now set for the url; loadUrl
     * ignores the result.
     */
    private boolean syncCookies(String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(activity);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        List<String> params = HeaderBuilder.getInstance().getTrackingParams();
        for (String param : params) {
            cookieManager.setCookie(url, param + "; domain=app.example; path=/");
        }
        String cookies = cookieManager.getCookie(url);
        return !TextUtils.isEmpty(cookies);
    }

    /**
     * Call once when the screen goes away; webView is null afterwards, so later calls skip the
     * view teardown. The view is removed from its container before destroy. Exceptions are printed
     * and swallowed so teardown never crashes the host.
     */
    public void destroyView(FrameLayout container) {
        try {
            NetworkChangeManager.getInstance().unregisterListener(activity);
            permissionHelper.release();
            if (webView != null) {
                webView.onPause();
                webView.clearFocus();
                webView.destroyDrawingCache();
                webView.clearHistory();
                container.removeView(webView);
                webView.removeAllViews();
                webView.destroy();
                PushMessageManager.getInstance().removeWebView(webView);
                webView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPageListener(PageListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the screen hosting the page, for example to show and hide loading or error
     * views.
     */
    public interface PageListener {
        void onPageLoaded();

        void onLoadStart();

        void onError();
    }
}
