package com.torsaVex.android.html;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.Phone;
import com.torsaVex.android.R;

import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;

/** The page's side in tests: the web view a screen shows, what it last loaded, the URLs a page navigates to. */
public final class Page {

    private Page() {
    }

    /** The X5 web view in the html_layout under root (a page screen or a tab). */
    public static WebView in(View root) {
        // Expects the web view as the first child of html_layout.
        return (WebView) ((ViewGroup) root.findViewById(R.id.html_layout)).getChildAt(0);
    }

    public static WebView of(Activity page) {
        return in(page.getWindow().getDecorView());
    }

    /** The platform web view the X5 view falls back to here. */
    public static ShadowWebView shadow(WebView web) {
        // getView() returns the platform android.webkit.WebView here, so its Robolectric shadow
        // records loads and back calls.
        return shadowOf((android.webkit.WebView) web.getView());
    }

    /** What the web view loaded last (a page URL or a javascript: call), once posted work has run. */
    public static String last(WebView web) {
        Phone.settle();
        return shadow(web).getLastLoadedUrl();
    }

    /** The page navigates to url: the app's WebViewClient decides. */
    public static void go(WebView web, String url) {
        // Calls the client as the page's navigation would and ignores its return value; settle
        // then runs whatever it posted.
        web.getWebViewClient().shouldOverrideUrlLoading(web, url);
        Phone.settle();
    }

    /** A bridge call as pages make it; callback may be null. */
    public static void call(WebView web, String method, String json, String callback) throws Exception {
        // params is URL-encoded as UTF-8 so the JSON survives as one query value, e.g. {"a":1}
        // becomes %7B%22a%22%3A1%7D. The callback name is appended as is.
        go(web, "zajsbridge://" + method + "?params=" + URLEncoder.encode(json, "UTF-8")
                + (callback == null ? "" : "&callback=" + callback));
    }
}
