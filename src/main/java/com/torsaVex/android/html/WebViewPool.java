/*
 * Keeps up to three configured WebViews ready so a screen can take one without building it at that
 * moment. The queue is filled when the singleton is created and refilled after every acquire.
 * Views are built with the application context and WebViewConfigurator, which is why
 * WebViewController skips configuration for pooled views.
 */
package com.torsaVex.android.html;

import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.framework.ZAApplication;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * WebView 复用池
 */
public class WebViewPool {

    private BlockingQueue<WebView> pool;
    /**
     * Also the queue capacity, so offer never holds more than three views.
     */
    private static final int POOL_SIZE = 3;

    private WebViewPool() {
        pool = new ArrayBlockingQueue<>(POOL_SIZE);
        for(int i = 0; i < POOL_SIZE; ++i){
            pool.offer(createWebView());
        }
    }

    /**
     * Uses the application context so a pooled view is not tied to any activity.
     */
    private WebView createWebView(){
        WebView webView = new WebView(ZAApplication.getContext());
        WebViewConfigurator.configure(webView);
        return webView;
    }

    private static WebViewPool instance = null;

    public static WebViewPool getInstance(){
        if(instance == null){
            synchronized (WebViewPool.class){
                instance = new WebViewPool();
            }
        }
        return instance;
    }

    /**
     * Takes a view from the queue, or builds one when the queue is empty. refill then tops the
     * queue back up. Example: with 3 queued, acquire leaves 2 and refill builds 1. A view handed
     * out is never returned to the pool.
     */
    public WebView acquire(){
        WebView webView;
        if(pool.size() > 0){
            webView = pool.poll();
        } else {
            webView = createWebView();
        }
        refill();
        return webView;
    }


    /**
     * Builds only the shortfall. Example: size 1 means 2 new views, and a full queue builds none.
     */
    public void refill() {
        int fillCount = POOL_SIZE - pool.size();
        if (fillCount > 0) {
            for (int i = 0; i < fillCount; ++i) {
                pool.offer(createWebView());
            }
        }
    }
}
