/*
 * Routes a numeric action code to a screen, either a web page through BaseHtmlActivity or a tab of
 * MainActivity. Callers chain setters on the shared instance and then call navigate. getInstance
 * resets every field, so each chain starts from the defaults. The state is one shared object, so a
 * chain must be finished before another getInstance call starts a new one. openTab reuses
 * MainActivity when it is already the top activity, and starts it otherwise.
 */
package com.torsaVex.android.framework.navigation;

import android.content.Context;
import android.text.TextUtils;

import com.torsaVex.android.framework.ActivityStack;
import com.torsaVex.android.ui.html.BaseHtmlActivity;
import com.torsaVex.android.ui.main.MainActivity;

/**
 * 页面跳转管理工具类
 */
public class PageRouter {

    /**
     * Only PUSH exists. navigate never reads the mode, so setMode has no effect on where
     * navigation goes.
     */
    public enum OpenMode {
        PUSH,
    }

    private OpenMode mode = OpenMode.PUSH;
    /**
     * 0 is the default and means "do nothing". navigate still returns true for it.
     */
    private int actionType = 0;
    private String url = "";
    private String title = "";

    private PageRouter() {
    }

    /**
     * Called from getInstance so values from an earlier chain, such as a url, never leak into the
     * next navigation.
     */
    private void reset() {
        mode = OpenMode.PUSH;
        actionType = 0;
        url = "";
        title = "";
    }

    public PageRouter setMode(OpenMode mode) {
        this.mode = mode;
        return this;
    }

    private static PageRouter instance = null;

    /**
     * The instance is created once under the class lock with a double null check. It is then reset
     * on every call, not only on creation. Example: getInstance().setActionType(1).setUrl(u)
     * followed by getInstance().navigate(c) navigates with actionType 0 and does nothing.
     */
    public static PageRouter getInstance() {
        if (instance == null) {
            synchronized (PageRouter.class) {
                if (instance == null) {
                    instance = new PageRouter();
                }
            }
        }
        instance.reset();
        return instance;
    }

    public PageRouter setActionType(int actionType) {
        this.actionType = actionType;
        return this;
    }

    public PageRouter setUrl(String url) {
        this.url = url;
        return this;
    }

    public PageRouter setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Returns false only when context is null, or when action 1 or 27 has an empty url. Every
     * other code, including 0 and unknown codes, returns true once its branch has run.
     */
    public boolean navigate(Context context) {
        if (context == null) {
            return false;
        }
        // Several codes share one tab. For example, 2, 14 and 17 through 22 plus 32 open tab 4;
        // 39, 40, 42, 43 and 52 open tab 1. Any code with no case, for example 5, falls to default
        // and opens tab 0, the same as 10.
        switch (actionType) {
            case 0:
                break;
            // Opens the web page with the given title. An empty url aborts with false instead of
            // opening a blank page.
            case 1:
                if (!TextUtils.isEmpty(url)) {
                    BaseHtmlActivity.start(context, url, title);
                } else {
                    return false;
                }
                break;
            case 2:
            case 14:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 32:
                openTab(context, 4);
                break;
            case 10:
                openTab(context, 0);
                break;
            case 12:
                openTab(context, 2);
                break;
            case 13:
            case 15:
                openTab(context, 3);
                break;
            case 39:
            case 40:
            case 42:
            case 43:
            case 52:
                openTab(context, 1);
                break;
            // Same check as action 1, but calls the overload without a title.
            case 27:
                if (!TextUtils.isEmpty(url)) {
                    BaseHtmlActivity.start(context, url);
                } else {
                    return false;
                }
                break;
            // Unlike 1 and 27, this case does not check the url, so it calls start even with the
            // reset value "".
            case 47:
                BaseHtmlActivity.start(context, url, title);
                break;
            default:
                openTab(context, 0);
                break;
        }
        return true;
    }

    /**
     * When MainActivity is on top of ActivityStack, it switches the tab in place instead of
     * starting a second MainActivity. Otherwise MainActivity.start receives the tab index.
     */
    private void openTab(Context context, int tabIndex) {
        if (ActivityStack.getInstance().getTopActivity() instanceof MainActivity) {
            ((MainActivity) ActivityStack.getInstance().getTopActivity()).switchTab(tabIndex);
        } else {
            MainActivity.start(context, tabIndex);
        }
    }
}
