/*
 * Hosts five web-page tabs in one container. Each tab's fragment is created on its first switch
 * and afterwards only shown or hidden, so a tab keeps its loaded page. tabViews, tabFragments and
 * TAB_URL_KEYS are parallel arrays indexed by tab number, and currentTab, which is -1 before the
 * first switch, ties them together. A local broadcast receiver, registered in onCreate and removed
 * in onDestroy, passes the upgrade flag to every created tab, updates the unread badge and forces
 * a re-login. Permission results and the back key go to the current tab's fragment.
 */
package com.torsaVex.android.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.torsaVex.android.R;
import com.torsaVex.android.config.ConfigLoader;
import com.torsaVex.android.config.url.UrlKey;
import com.torsaVex.android.framework.BaseFragmentActivity;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.ui.main.fragment.BaseTabFragment;
import com.torsaVex.android.upgrade.UpgradeManager;
import com.torsaVex.android.util.AccountStore;
import com.torsaVex.android.widget.UpgradeButton;

/**
 * 主页：首页、直播、发现、消息、我的五个 H5 tab
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Must follow the order findViews uses, since both arrays are read by the same index.
     */
    private static final UrlKey[] TAB_URL_KEYS = {UrlKey.TAB_INDEX, UrlKey.TAB_LIVE, UrlKey.TAB_EXPLORER,
            UrlKey.TAB_MESSAGE, UrlKey.TAB_ME};

    private View[] tabViews = new View[TAB_URL_KEYS.length];
    private BaseTabFragment[] tabFragments = new BaseTabFragment[TAB_URL_KEYS.length];
    /**
     * -1 means no tab is shown yet; switchTab and the forwarding methods check it before indexing
     * the arrays.
     */
    private int currentTab = -1;
    private TextView unreadText;
    private UpgradeButton upgradeButton;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the four actions added to the filter in onCreate reach this receiver.
            switch (intent.getAction()) {
                case "set_upgrade_button_visible":
                    boolean visible = intent.getBooleanExtra("upgrade_button_visible", false);
                    upgradeButton.setVisible(visible);
                    // Tabs not created yet are skipped, so a tab created later does not receive
                    // this value.
                    for (BaseTabFragment fragment : tabFragments) {
                        if (fragment != null) {
                            fragment.setUpgradeVisible(visible);
                        }
                    }
                    break;
                case "action_get_tab_unread_message_num":
                    // The badge changes only when unreadMailCount is present. It then shows the
                    // sum, with each extra defaulting to 0; for example, 3 views and 2 mails show
                    // 5.
                    if (intent.hasExtra("unreadMailCount")) {
                        showUnreadCount(intent.getIntExtra("unread_view_count", 0)
                                + intent.getIntExtra("unreadMailCount", 0));
                    }
                    break;
                case "login_invalid":
                case "other_device_login":
                    AccountStore.forceLogin(MainActivity.this, intent.getStringExtra("message"));
                    break;
            }
        }
    };

    public static void start(Context context) {
        start(context, 0);
    }

    public static void start(Context context, int tab) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tab_index", tab);
        // NEW_TASK with CLEAR_TASK finishes every activity in the task before this one starts, and
        // also lets start() work from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        IntentFilter filter = new IntentFilter();
        filter.addAction("set_upgrade_button_visible");
        filter.addAction("action_get_tab_unread_message_num");
        filter.addAction("login_invalid");
        filter.addAction("other_device_login");
        // Local broadcasts only; the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected int getContainerId() {
        return R.id.main_container;
    }

    @Override
    public void init() {
        // titleBar comes from the base class; the tab pages have no native title.
        titleBar.setVisibility(View.GONE);
    }

    @Override
    public void findViews() {
        tabViews[0] = findView(R.id.tab_index);
        tabViews[1] = findView(R.id.tab_live);
        tabViews[2] = findView(R.id.tab_explorer);
        tabViews[3] = findView(R.id.tab_message);
        tabViews[4] = findView(R.id.tab_me);
        unreadText = findView(R.id.tab_message_unread);
        upgradeButton = findView(R.id.main_upgrade_button);
    }

    @Override
    public void bindListener() {
        for (View tabView : tabViews) {
            // Assumes findViews filled all five entries; a null entry would throw here.
            tabView.setOnClickListener(this);
        }
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeManager.getInstance().installOrDownload(true, null);
            }
        });
    }

    @Override
    public void initViewData() {
        if (!UserSession.getInstance().isLiveSwitchOn()) {
            // Once hidden, the live tab is refused by switchTab's visibility check, including when
            // tab_index asks for 1.
            tabViews[1].setVisibility(View.GONE);
        }
        switchTab(getIntent().getIntExtra("tab_index", 0));
        // An invalid or hidden requested tab leaves currentTab at -1, so tab 0 is shown instead.
        // For example, tab_index 1 with the live switch off ends on tab 0.
        if (currentTab < 0) {
            switchTab(0);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabViews.length; i++) {
            if (v == tabViews[i]) {
                switchTab(i);
            }
        }
    }

    /**
     * @param index 0 首页, 1 直播, 2 发现, 3 消息, 4 我的；隐藏的 tab 不切换
     */
    public void switchTab(int index) {
        // Rejects out-of-range indexes, the tab already shown and hidden tabs, so the arrays below
        // are only indexed with valid values.
        if (index < 0 || index >= tabViews.length || index == currentTab
                || tabViews[index].getVisibility() != View.VISIBLE) {
            return;
        }
        // The first visit creates the fragment with its configured URL; later visits reuse it,
        // keeping the page state.
        if (tabFragments[index] == null) {
            tabFragments[index] = BaseTabFragment.newInstance(ConfigLoader.getUrl(TAB_URL_KEYS[index]));
            addFragment(tabFragments[index], false, true);
        } else {
            showFragment(tabFragments[index]);
        }
        // The old tab is hidden only after the new one is added or shown; this is skipped on the
        // first switch.
        if (currentTab >= 0) {
            hideFragment(tabFragments[currentTab]);
            tabViews[currentTab].setSelected(false);
        }
        tabViews[index].setSelected(true);
        currentTab = index;
    }

    private void showUnreadCount(int count) {
        // Zero or negative counts hide the badge instead of showing a number.
        if (count > 0) {
            unreadText.setText(String.valueOf(count));
            unreadText.setVisibility(View.VISIBLE);
        } else {
            unreadText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (currentTab >= 0) {
            // Only the visible tab's fragment hears permission results, so a request must come
            // from the tab on screen.
            tabFragments[currentTab].onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // handleBack returns true when the page has nothing to go back to, and then the activity
        // handles the key itself; otherwise the page has used the key.
        if (currentTab < 0 || tabFragments[currentTab].handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
