package com.torsaVex.android.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.igexin.sdk.GTIntentService;
import com.talreren.push.igexin.ZAIntentService;
import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.Phone;
import com.torsaVex.android.api.header.HeaderBuilder;
import com.torsaVex.android.html.Page;
import com.torsaVex.android.ui.html.BaseHtmlActivity;
import com.torsaVex.android.ui.login.LoginActivity;
import com.torsaVex.android.ui.main.MainActivity;
import com.torsaVex.android.util.AccountStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    /**
     * Opening of the success envelope; answer() appends the data and a closing brace, so OK + "{}"
     * + "}" gives code 0, msg ok and an empty data object.
     */
    private static final String OK = "{\"code\":0,\"msg\":\"ok\",\"data\":";
    private Application app;
    private BaseHtmlActivity page;
    private WebView web;

    @Before
    public void setUp() {
        StandInBackend.start();
        app = RuntimeEnvironment.getApplication();
        page = open();
        web = Page.of(page);
    }

    private BaseHtmlActivity open() {
        // start only records the intent on the caller; Phone.next then creates, resumes and
        // settles that activity.
        BaseHtmlActivity.start(Phone.caller(), "https://m.app.example/sapp/a.html", "页面");
        return (BaseHtmlActivity) Phone.next();
    }

    private static String answer(String callbackId, String data) {
        // For example, answer("4", "{}") gives
        // javascript:window.ZAJsBridge('4',{"code":0,"msg":"ok","data":{}}), the last brace
        // closing the envelope.
        return "javascript:window.ZAJsBridge('" + callbackId + "'," + OK + data + "})";
    }

    @Test
    public void deviceCallsAnswerTheirCallback() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so getNetworkType is expected to answer with type wifi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Page.go(web, "zajsbridge://device.getNetworkType?callback=7");
        assertEquals(answer("7", "{\"type\":\"wifi\"}"), Page.last(web));
        Page.go(web, "zajsbridge://device.getDeviceInfo?callback=8");
        String info = Page.last(web);
        // Device info is matched only by its prefix up to "data": and by the model field; the
        // remaining fields are not pinned by the test.
        assertTrue(info, info.startsWith(answer("8", "").replace("})", "")) && info.contains("\"model\":\"" + Build.MODEL + "\""));
        // With no callback id no answer is loaded, so the last loaded URL is still the device-info
        // answer.
        Page.go(web, "zajsbridge://device.getNetworkType");
        assertEquals(info, Page.last(web));
    }

    @Test
    public void uiCallsOpenAPageSetTheBackButtonAndClose() throws Exception {
        // The URL is sent percent-encoded and is expected decoded in the URL extra of the page it
        // opens.
        Page.call(web, "ui.openUrl", "{\"URL\":\"https%3A%2F%2Fm.app.example%2Fsapp%2Fb.html\",\"title\":\"详情\"}", null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("https://m.app.example/sapp/b.html", opened.getStringExtra("URL"));
        assertEquals("详情", Phone.title(Phone.start(opened)));

        Page.shadow(web).setCanGoBack(true);
        // canBack false from the page makes back finish the activity instead of going back in web
        // history, even though the WebView could go back.
        Page.call(web, "ui.infoStateChange", "{\"type\":1,\"detail\":{\"canBack\":false}}", null);
        page.onBackPressed();
        assertEquals(0, Page.shadow(web).getGoBackInvocations());
        assertTrue(page.isFinishing());

        BaseHtmlActivity other = open();
        WebView otherWeb = Page.of(other);
        Page.shadow(otherWeb).setCanGoBack(true);
        // closeWebView finishes the page even though web history is left.
        Page.call(otherWeb, "ui.closeWebView", "{}", null);
        assertTrue(other.isFinishing());
    }

    @Test
    public void loginCallsKeepTheLoginAndEnterMainOrGoToTheLoginScreen() throws Exception {
        Page.call(web, "ui.setLogin", "{\"username\":\"13800000001\",\"password\":\"x\",\"token\":\"token=h5\"}", "3");
        assertEquals(answer("3", "{}"), Page.last(web));
        assertEquals("token=h5", AccountStore.getToken());
        assertEquals("13800000001", AccountStore.getAccount());

        // A sid unique to this run and an empty cookie store, so the login below does not start
        // from state left by earlier calls.
        AccountStore.setSid("sid=t4" + System.nanoTime());
        HeaderBuilder.CookieStore.clear();
        Page.call(web, "ui.login", "{\"id\":\"13800000001\",\"password\":\"abc123\"}", null);
        assertEquals(MainActivity.class, Phone.next().getClass());
        BaseHtmlActivity other = open();
        // A different account, for which the app is expected to open LoginActivity and finish the
        // page that asked.
        Page.call(Page.of(other), "ui.login", "{\"id\":\"13900000009\",\"password\":\"abc123\"}", null);
        assertEquals(LoginActivity.class, Phone.next().getClass());
        assertTrue(other.isFinishing());
    }

    @Test
    public void broadcastReachesEveryPageAndMessageStateIsAnswered() throws Exception {
        WebView otherWeb = Page.of(open());
        // A broadcast sent from the second page reaches the first page, whose WebView gets it as
        // an event.broadcast call.
        Page.call(otherWeb, "ui.broadcast", "{\"eventName\":\"zaChat_dispatchMessageChange\",\"detail\":\"\"}", null);
        assertEquals("javascript:window.ZAJsBridge('event.broadcast',{\"eventName\":\"zaChat_dispatchMessageChange\",\"detail\":\"\"})", Page.last(web));
        Page.call(otherWeb, "ui.messageStateChange", "{\"type\":\"chat\"}", "4");
        assertEquals(answer("4", "{}"), Page.last(otherWeb));
    }

    @Test
    public void userInfoPushTellsThePages() {
        String payload = "{\"bizType\":109,\"title\":\"资料\",\"msg\":\"资料已更新\"}";
        Intent intent = new Intent().putExtra(GTIntentService.EXTRA_PAYLOAD, payload.getBytes())
                .putExtra(GTIntentService.EXTRA_PKG_NAME, app.getPackageName());
        // Runs the push intent service with a bizType 109 payload for this package; the open page
        // is expected to receive event.userInfoChange with shouldRefresh true.
        Robolectric.buildService(ZAIntentService.class, intent).create().startCommand(0, 1);
        assertEquals(answer("event.userInfoChange", "{\"shouldRefresh\":true}"), Page.last(web));
    }
}
