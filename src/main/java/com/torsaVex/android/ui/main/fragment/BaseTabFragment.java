/*
 * Shows one tab's web page. onCreateView builds a WebViewController, attaches it to the container
 * and wires page events to the error view and the activity's loading indicator. It then calls
 * setup() and loads the URL kept in the fragment arguments. Pause, resume and hide/show changes
 * reach the page as visibility values 0 or 1. Activity results, permission results and back
 * presses go to the controller, and onDestroyView hands the container back to it.
 */
package com.torsaVex.android.ui.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torsaVex.android.R;
import com.torsaVex.android.framework.BaseActivity;
import com.torsaVex.android.html.WebViewController;

/**
 * 首页的一个 H5 tab，使用复用池中的 webView 加载该 tab 的页面
 */
public class BaseTabFragment extends Fragment {
    private WebViewController htmlController;
    private FrameLayout htmlContainer;
    private View errorPage;

    /**
     * The URL goes into the arguments so the framework can recreate the fragment with it; both
     * load calls below read it from there.
     */
    public static BaseTabFragment newInstance(String url) {
        BaseTabFragment fragment = new BaseTabFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_html, container, false);
        htmlContainer = (FrameLayout) view.findViewById(R.id.html_layout);
        errorPage = view.findViewById(R.id.error_page);
        // The host must be a BaseActivity, or this cast throws.
        final BaseActivity activity = (BaseActivity) getActivity();
        htmlController = new WebViewController(activity, this, true);
        htmlController.attachTo(htmlContainer);
        htmlController.setPageListener(new WebViewController.PageListener() {
            @Override
            public void onError() {
                // The error page stays until the next load starts, which hides it again.
                errorPage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageLoaded() {
                // Hides the loading dialog that the refresh button shows.
                activity.hideLoading();
            }

            @Override
            public void onLoadStart() {
                errorPage.setVisibility(View.GONE);
            }
        });
        view.findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showLoading(getString(R.string.reload_web_page), false);
                // Retries the same URL from the arguments.
                htmlController.loadUrl(getArguments().getString("URL"));
            }
        });
        // The listener and setup() come before the first loadUrl, so the listener is already in
        // place for the first load's events.
        htmlController.setup();
        htmlController.loadUrl(getArguments().getString("URL"));
        return view;
    }

    public void startForResult(Intent intent, int requestCode) {
        // Started from the fragment, so the result reaches onActivityResult below and then the
        // controller.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        htmlController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The controller is null before onCreateView, and MainActivity forwards results to the
        // current tab without checking that.
        if (htmlController != null) {
            htmlController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Like BaseHtmlActivity: 1 tells the page it is shown, 0 that it is hidden.
    @Override
    public void onResume() {
        super.onResume();
        // A tab hidden by MainActivity still gets onResume, so this check keeps a hidden tab from
        // telling its page it is shown.
        if (!isHidden()) {
            htmlController.dispatchVisibilityChange(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Always 0 here, whether or not the tab was hidden.
        htmlController.dispatchVisibilityChange(0);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (htmlController != null) {
            // Called when switchTab shows or hides this fragment.
            htmlController.dispatchVisibilityChange(hidden ? 0 : 1);
        }
    }

    public void setUpgradeVisible(boolean visible) {
        if (htmlController != null) {
            htmlController.dispatchUpgradeVisible(visible ? 1 : 0);
        }
    }

    /**
     * @return true when the page has no history left to go back to
     */
    public boolean handleBack() {
        // A null controller counts as nothing to go back to, so the activity handles the key.
        return htmlController == null || htmlController.handleBack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The container from onCreateView is handed back so the controller can detach from it.
        htmlController.destroyView(htmlContainer);
    }
}
