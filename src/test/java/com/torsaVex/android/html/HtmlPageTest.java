/*
 * Robolectric tests of BaseHtmlActivity, the screen that shows a URL in a WebView. Pages are
 * opened from a bare caller activity through Phone.next, and the WebView and its shadow are
 * reached through Page. The tests fire the WebView client's callbacks by hand and check what the
 * page shows, loads or starts. answer() plays the system permission dialog, and receiveResult
 * plays what the camera or album sends back.
 */
package com.torsaVex.android.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.Phone;
import com.torsaVex.android.R;
import com.torsaVex.android.ui.html.BaseHtmlActivity;
import com.torsaVex.android.util.AccountStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class HtmlPageTest {

    private static final String URL = "https://m.app.example/sapp/help.html";
    /**
     * What the file-chooser callback last received: a string marker before any pick, then the Uri
     * array, or null.
     */
    private final Object[] chosen = {"none"};

    @Before
    public void setUp() {
        StandInBackend.start();
    }

    private static BaseHtmlActivity open(String title, boolean skip) {
        // The boolean is the skip flag; with it set, the skip view appears once a load finishes.
        BaseHtmlActivity.start(Phone.caller(), URL, title, skip);
        return (BaseHtmlActivity) Phone.next();
    }

    private static Intent started() {
        // Takes the next intent the app started off Robolectric's list, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pageLoadsItsUrlAfterCookiesAndShowsItsTitle() {
        AccountStore.setToken("token=t4page");
        BaseHtmlActivity.start(Phone.caller(), URL, "帮助");
        // Only create() runs, so the test sees the URL and cookies as onCreate leaves them, before
        // the activity resumes.
        BaseHtmlActivity page = Robolectric.buildActivity(BaseHtmlActivity.class, started()).create().get();
        assertEquals(URL, Page.shadow(Page.of(page)).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(URL);
        // The cookie for the page's URL must carry the stored token and a ua entry.
        assertTrue(cookies, cookies.contains("token=t4page") && cookies.contains("ua="));
        assertEquals("帮助", Phone.title(page));
    }

    @Test
    public void failedHtmlShowsTheErrorPageAndReloadLoadsTheFirstUrl() {
        BaseHtmlActivity page = open(null, false);
        // A null title hides the whole title bar.
        assertEquals(View.GONE, page.findViewById(R.id.title_bar).getVisibility());
        WebView web = Page.of(page);
        View error = page.findViewById(R.id.error_page);
        // An error for an image rather than the page being shown leaves the error page hidden.
        web.getWebViewClient().onReceivedError(web, -2, "net", "https://m.app.example/a.png");
        assertEquals(View.GONE, error.getVisibility());
        String next = "https://m.app.example/sapp/next.html";
        Page.go(web, next);
        assertEquals(next, Page.last(web));
        web.getWebViewClient().onReceivedError(web, -2, "net", next);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Refresh hides the error and reloads the URL the page was opened with, not the later one
        // that failed.
        page.findViewById(R.id.refresh_btn).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(URL, Page.shadow(web).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughWebHistoryAndSkipClosesAfterTheLoad() {
        BaseHtmlActivity page = open("帮助", true);
        WebView web = Page.of(page);
        View skip = page.findViewById(R.id.skip_tv);
        assertEquals(View.GONE, skip.getVisibility());
        // The skip view appears only after a page finishes loading, and only when the page was
        // opened with skip set.
        web.getWebViewClient().onPageFinished(web, URL);
        assertEquals(View.VISIBLE, skip.getVisibility());
        Page.shadow(web).setCanGoBack(true);
        // With web history available, back goes back in the WebView instead of finishing the page.
        page.onBackPressed();
        assertEquals(1, Page.shadow(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        skip.performClick();
        assertTrue(page.isFinishing());

        page = open("帮助", false);
        Page.of(page).getWebViewClient().onPageFinished(Page.of(page), URL);
        assertEquals(View.GONE, page.findViewById(R.id.skip_tv).getVisibility());
        // Without web history, back finishes the page.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    /** The page's file input, then the user's choice in the photo popup. */
    private void pick(WebView web, int choice) {
        web.getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] uris) {
                chosen[0] = uris;
            }
        }, null);
        // The photo popup is the latest popup window; clicking the view with the given id chooses
        // camera or album.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
    }

    /** The user answers the system's permission dialog, and the system sends the result back. */
    private static void answer(Activity page, int result) {
        ShadowActivity.IntentForResult dialog = shadowOf(page).getNextStartedActivityForResult();
        // The request intent lists the permissions asked for, and every one gets the same result.
        String[] asked = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting them on the shadow application as well, so later permission checks see them
            // as held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        // Delivers the result under the framework's requestPermissions key, which routes it to
        // onRequestPermissionsResult as the real dialog's answer would be.
        shadowOf(page).internalCallDispatchActivityResult("@android:requestPermissions:", dialog.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void fileInputGetsAPhotoFromCameraOrAlbumWithPermissionsAndNothingWhenRefused() {
        BaseHtmlActivity page = open("帮助", false);
        ShadowActivity activity = shadowOf(page);
        pick(Page.of(page), R.id.camera_tv);
        // The camera choice asks for camera and storage read permission together in one request.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(activity.getLastRequestedPermission().requestedPermissions));
        answer(page, PackageManager.PERMISSION_GRANTED);
        Intent camera = activity.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the EXTRA_OUTPUT uri, so that uri is what the page receives, while
        // the result intent here is null.
        activity.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), ((Uri[]) chosen[0])[0]);

        pick(Page.of(page), R.id.album_tv);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Storage read was granted above, so the album opens at once and the page gets the uri
        // from the result's data.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, ((Uri[]) chosen[0])[0]);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        pick(Page.of(page), R.id.camera_tv);
        // A refusal answers the file input with null, replacing the photo uri of the previous
        // pick.
        answer(page, PackageManager.PERMISSION_DENIED);
        assertNull(chosen[0]);
    }

    @Test
    public void pageAskingForTheLocationGetsWhatTheUserAnswers() {
        WebView web = Page.of(open("帮助", false));
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissionsCallback callback = (origin, allow, retain) -> answers.add(allow);
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://m.app.example", callback);
        // The page's callback waits for the app's own dialog, and nothing is answered before a
        // button is pressed.
        assertTrue(answers.isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs any work the button click posted before the next prompt is shown.
        Phone.settle();
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://m.app.example", callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals(Arrays.asList(false, true), answers);
    }

    @Test
    public void telPayIntentAndDownloadUrlsGoToOtherApps() {
        BaseHtmlActivity page = open("帮助", false);
        WebView web = Page.of(page);
        Page.go(web, "tel:10086");
        // A tel: link goes out as a VIEW intent with the same uri; comparing toUri(0) strings
        // checks action and data together.
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086")).toUri(0), started().toUri(0));

        String pay = "weixin://wap/pay?prepayid=1";
        Page.go(web, pay);
        // Without the app for this payment scheme installed, no activity starts and a toast asks
        // the user to install it or pay another way.
        assertNull(started());
        assertEquals("请安装微信客户端或更换为支付宝支付", ShadowToast.getTextOfLatestToast());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Once the package named in the test is installed, the same link goes out as an intent
        // whose data is the link.
        shadowOf(page.getPackageManager()).installPackage(weChat);
        Page.go(web, pay);
        assertEquals(pay, started().getDataString());

        // An intent: URL is parsed into its own intent, which keeps the package it names and the
        // browsable category and has no component.
        Page.go(web, "intent://platformapi/startApp?appId=1#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;end");
        Intent alipay = started();
        assertEquals("com.eg.android.AlipayGphone", alipay.getPackage());
        assertTrue(alipay.hasCategory(Intent.CATEGORY_BROWSABLE) && alipay.getComponent() == null);

        // A download is not fetched in the app; its URL is handed on in a VIEW intent.
        Page.shadow(web).getDownloadListener().onDownloadStart("https://m.app.example/a.apk", "ua", "", "application/octet-stream", 10);
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.app.example/a.apk")).toUri(0), started().toUri(0));
    }
}
