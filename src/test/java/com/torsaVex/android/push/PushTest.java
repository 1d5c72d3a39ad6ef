/*
 * Hands push messages to the app's push service the way the push SDK delivers them, then checks
 * the notification that is shown and what a tap on it opens. A message is JSON with title, msg and
 * directType, and may also carry url, photo or memberId. These tests expect directType 2 to open
 * the me tab, 1 and 47 an H5 page at the url, and 13 the message tab. A message whose package name
 * is not the app's is dropped. setUp finishes leftover activities and sets a session for member
 * 10000001.
 */
package com.torsaVex.android.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.igexin.sdk.PushManager;
import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.*;
import com.torsaVex.android.framework.ActivityStack;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.ui.html.BaseHtmlActivity;
import com.torsaVex.android.ui.main.MainActivity;
import com.torsaVex.android.ui.splash.SplashActivity;
import com.torsaVex.android.ui.splash.bean.AppConfig;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

import stubs.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Left without its closing brace so each test can end it with "}" or add more fields first.
     */
    private static final String VISIT = "{\"title\":\"新访客\",\"msg\":\"有人看了你\",\"directType\":2";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInBackend.start();
        ActivityStack.getInstance().finishAll(false);
        UserSession.getInstance().setSession(new AppConfig("{\"data\":{\"memberID\":10000001}}"));
    }

    /** The push SDK hands a message to the service the app registered with it. */
    private void push(String json, String pkgName) throws Exception {
        // The service class is the one the app registered with PushManager, so the test delivers
        // to whatever service that is.
        Class<? extends Service> service = PushManager.getInstance().getIntentServiceClass().asSubclass(Service.class);
        // The payload travels as UTF-8 bytes under "payload", next to the package name the message
        // is addressed to.
        Intent intent = new Intent(app, service).putExtra("payload", json.getBytes("UTF-8")).putExtra("pkgName", pkgName);
        // Robolectric does not run services on its own, so the service is created and given a
        // start command here.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        Phone.settle();
    }

    private List<Notification> notifications() {
        // Every notification posted so far, read from the NotificationManager shadow.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void tap(Notification notification) throws Exception {
        // Sending the content intent is what a tap on the notification does.
        notification.contentIntent.send();
        Phone.settle();
    }

    @Test
    public void pushShowsNotificationAndTapStartsSplashThenTargetTabWhenMainIsNotUp() throws Exception {
        push(VISIT + "}", app.getPackageName());
        // A message for this app posts exactly one notification, with the message's title and
        // text.
        assertEquals(1, notifications().size());
        assertEquals("新访客", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("有人看了你", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        tap(notifications().get(0));
        // With no main screen up, the tap starts the splash screen first.
        assertEquals(SplashActivity.class, Phone.next().getClass());
        // Three seconds of simulated time let the splash screen's timer run out and start the next
        // activities.
        Phone.pass(3000);
        // splash starts main, then the push target: the system shows the last one started
        Activity main = Phone.start(shadowOf(app).getNextStartedActivity());
        assertEquals(MainActivity.class, main.getClass());
        // directType 2 selects the me tab.
        assertTrue(main.findViewById(R.id.tab_me).isSelected());
    }

    @Test
    public void pushFromAnotherPackageIsDroppedAndPhotoBecomesTheLargeIcon() throws Exception {
        push(VISIT + "}", "com.other.app");
        // The package name differs from the app's, so no notification is posted.
        assertEquals(0, notifications().size());

        // The photo URL points at StandInBackend's captcha image, so the large icon must be that
        // downloaded image.
        push(VISIT + ",\"photo\":\"https://api.service.example" + StandInBackend.CAPTCHA_PATH + "\"}", app.getPackageName());
        // the stand-in's captcha PNG is wide; the launcher icon is square
        Bitmap icon = notifications().get(0).getLargeIcon().getBitmap();
        assertTrue(icon.getWidth() > 2 * icon.getHeight());
    }

    @Test
    public void tappedPushOfAPageTypeOpensItsUrlWhileMainIsUp() throws Exception {
        // Main is already running here, so a tap goes straight to the page and not through the
        // splash screen.
        Phone.start(new Intent(app, MainActivity.class));
        // Both page types must open their url in the same way.
        for (int type : new int[]{1, 47}) {
            String url = "https://m.app.example/sapp/push" + type + ".html";
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // Earlier notifications are cancelled just before this, so the one tapped next is
            // always this message's.
            push("{\"title\":\"活动\",\"msg\":\"去看看\",\"directType\":" + type + ",\"url\":\"" + url + "\"}", app.getPackageName());
            tap(notifications().get(0));
            Intent opened = shadowOf(app).getNextStartedActivity();
            // The page opens in BaseHtmlActivity, with the message's url passed in its "URL"
            // extra.
            assertEquals(BaseHtmlActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(url, opened.getStringExtra("URL"));
        }
    }

    @Test
    public void messagePushTellsPagesAndTapSwitchesTheRunningMainToTheMessageTab() throws Exception {
        Activity main = Phone.start(new Intent(app, MainActivity.class));
        // A message push with a memberId, sent while main is running.
        push("{\"title\":\"新消息\",\"msg\":\"你好\",\"directType\":13,\"memberId\":42}", app.getPackageName());
        WebView page = (WebView) ((ViewGroup) main.findViewById(R.id.html_layout)).getChildAt(0);
        String script = shadowOf((android.webkit.WebView) page.getView()).getLastLoadedUrl();
        // Open pages hear of the message at once through the bridge, before any tap, and the
        // script carries the memberId.
        assertTrue(script, script.startsWith("javascript:window.ZAJsBridge('event.messagePush',"));
        assertTrue(script, script.contains("\"memberId\":42"));

        tap(notifications().get(0));
        // The tap switches the running main screen to the message tab.
        assertTrue(main.findViewById(R.id.tab_message).isSelected());
        // No activity is started, because the tap reuses the main screen that is already running.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
