/*
 * Tests MainActivity's tabs and its reactions to page calls and broadcasts, with a session built
 * from a small AppConfig JSON whose liveSwitcher flag decides whether the live tab exists. start
 * sets that session, calls MainActivity.start, and returns the intent it started. Tests then run
 * that intent through Phone.start, or build it step by step with Robolectric's controller. tab
 * finds the web view inside the shown tab at a given index. Page sends bridge calls as URLs
 * through the app's WebViewClient and reads back the javascript the app last loaded into a page.
 */
package com.torsaVex.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.Phone;
import com.torsaVex.android.R;
import com.torsaVex.android.config.ConfigLoader;
import com.torsaVex.android.config.url.UrlKey;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.html.Page;
import com.torsaVex.android.ui.guide.GuideActivity;
import com.torsaVex.android.ui.login.LoginActivity;
import com.torsaVex.android.ui.main.MainActivity;
import com.torsaVex.android.ui.splash.bean.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        StandInBackend.start();
    }

    private static Intent start(int tab, boolean live) {
        // The session is set before the start, since the screen reads the switches. For live=false
        // the JSON has memberID 7 and "liveSwitcher":false.
        UserSession.getInstance().setSession(new AppConfig("{\"data\":{\"memberID\":7,\"switches\":{\"liveSwitcher\":" + live + "}}}"));
        MainActivity.start(RuntimeEnvironment.getApplication(), tab);
        // Robolectric records the start instead of running it, so the intent is taken back to be
        // started in the test.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static MainActivity main(int tab, boolean live) {
        return (MainActivity) Phone.start(start(tab, live));
    }

    private static WebView tab(Activity main, int shown) {
        // shown is a child's position in main_container, not the tab id. With live off, the only
        // child is at 0.
        return Page.in(((ViewGroup) main.findViewById(R.id.main_container)).getChildAt(shown));
    }

    @Test
    public void startOpensTheTabsPageFromTheConfigAndTabsSwitch() {
        // Only create and start run here, so the live tab's first load can be checked before the
        // screen resumes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start(1, true)).create().start();
        MainActivity main = controller.get();
        WebView live = tab(main, 0);
        // Tab 1 with live on is the live tab, and its page is the TAB_LIVE address from the
        // config.
        assertEquals(ConfigLoader.getUrl(UrlKey.TAB_LIVE), Page.shadow(live).getLastLoadedUrl());
        controller.resume().visible();
        assertTrue(main.findViewById(R.id.tab_live).isSelected());

        main.findViewById(R.id.tab_me).performClick();
        assertTrue(main.findViewById(R.id.tab_me).isSelected());
        assertFalse(main.findViewById(R.id.tab_live).isSelected());
        // Switching away tells the live page it is hidden, with visibilityChange 0, through a
        // javascript event call.
        assertTrue(Page.last(live).contains("'event.visibilityChange',{\"code\":0,\"msg\":\"ok\",\"data\":{\"visibilityChange\":0}}"));
        // The tab switched to is the second child, and it is told visibilityChange 1.
        assertTrue(Page.last(tab(main, 1)).contains("{\"visibilityChange\":1}"));
    }

    @Test
    public void liveTabIsHiddenAndSkippedWhenItsSwitchIsOff() {
        // Tab 1 is the live tab, so with the switch off the screen selects tab_index instead.
        MainActivity main = main(1, false);
        assertEquals(View.GONE, main.findViewById(R.id.tab_live).getVisibility());
        assertTrue(main.findViewById(R.id.tab_index).isSelected());
        // Switching to the hidden live tab leaves it unselected.
        main.switchTab(1);
        assertFalse(main.findViewById(R.id.tab_live).isSelected());
        // Only one tab page was made, since the live one is skipped.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.main_container)).getChildCount());
    }

    @Test
    public void pageBroadcastsShowTheUnreadCountAndTheUpgradeButton() throws Exception {
        MainActivity main = main(3, false);
        WebView page = tab(main, 0);
        TextView unread = (TextView) main.findViewById(R.id.tab_message_unread);
        // The two counts add up, so 2 views and 3 mails show "5".
        Page.call(page, "ui.infoStateChange", "{\"type\":0,\"detail\":{\"unreadViewCount\":2,\"unreadMailCount\":3}}", null);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("5", unread.getText().toString());
        // A total of zero hides the badge instead of showing "0".
        Page.call(page, "ui.infoStateChange", "{\"type\":0,\"detail\":{\"unreadViewCount\":0,\"unreadMailCount\":0}}", null);
        assertEquals(View.GONE, unread.getVisibility());

        View upgrade = main.findViewById(R.id.main_upgrade_button);
        assertEquals(View.GONE, upgrade.getVisibility());
        ShadowChoreographer.setPaused(true); // the shown button animates without end: frames come only as the clock goes
        Page.call(page, "ui.setUpdaterVisible", "{\"visible\":true}", null);
        // With frames paused, 500 ms of looper time lets the show run before the button is
        // checked.
        Phone.pass(500);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        // The app answers the page with an upgradeVisible event carrying visible 1.
        assertTrue(Page.last(page).contains("'event.upgradeVisible',{\"code\":0,\"msg\":\"ok\",\"data\":{\"visible\":1}}"));
    }

    @Test
    public void otherDeviceLoginLeadsToTheLoginScreenWithTheMessage() {
        MainActivity main = main(0, false);
        // The message extra is what the login screen's dialog later shows.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("other_device_login").putExtra("message", "您的账号已在其他设备登录"));
        Phone.settle();
        // The main screen closes and the logout path opens GuideActivity, then LoginActivity.
        assertTrue(main.isFinishing());
        assertEquals(GuideActivity.class, Phone.next().getClass());
        assertEquals(LoginActivity.class, Phone.next().getClass());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("您的账号已在其他设备登录", message.getText().toString());
    }
}
