/*
 * Sets the active network through Robolectric's ConnectivityManager shadow, sends the connectivity
 * broadcast, and checks how an open H5 page and the upgrade download react. A page hears of the
 * change as a bridge script that carries the new network type. A download declined on mobile data
 * stays paused through another mobile change and runs once wifi returns. A download already under
 * way when wifi is lost stops with the bytes it has written and finishes on wifi. setUp starts
 * StandInBackend and finishes any activity left open by an earlier test.
 */
package com.torsaVex.android.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.*;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.*;

import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.*;
import com.torsaVex.android.framework.ActivityStack;
import com.torsaVex.android.ui.html.BaseHtmlActivity;
import com.torsaVex.android.ui.main.MainActivity;
import com.torsaVex.android.upgrade.DownloadService;
import com.torsaVex.android.upgrade.UpgradeTest;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import stubs.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    private Application app;

    @Before
    public void setUp() {
        // The application context whose system services the shadows replace.
        app = RuntimeEnvironment.getApplication();
        StandInBackend.start();
        // Finishing the stack without further effects keeps activities from earlier tests from
        // receiving this test's broadcasts.
        ActivityStack.getInstance().finishAll(false);
    }

    /** The phone moves to another network and tells the apps. */
    private void networkBecomes(int type, int subtype) {
        // tell only idles the main looper; Phone.settle is added here so the work the change
        // triggers also completes before the test checks it.
        tell(type, subtype);
        Phone.settle();
    }

    /** The same, while a request is still under way. */
    private void tell(int type, int subtype) {
        // The active network must be replaced before the broadcast goes out, because receivers
        // read it from ConnectivityManager when they run.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast receivers run on the main looper, so idling it is what delivers the change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageIsToldTheNewNetworkClass() {
        Activity page = Phone.start(new Intent(app, BaseHtmlActivity.class).putExtra("URL", "https://m.app.example/sapp/me.html"));
        // The page's WebView is the first child of html_layout.
        WebView webView = (WebView) ((FrameLayout) page.findViewById(R.id.html_layout)).getChildAt(0);
        networkBecomes(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // The bridge reaches the page by loading a "javascript:" URL, so the last loaded URL of
        // the underlying Android WebView is the script that was sent.
        String script = shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:window.ZAJsBridge('event.networkChange',"));
        // An LTE mobile network must be reported to the page as networkType 2.
        assertTrue(script, script.contains("\"networkType\":2"));
    }

    @Test
    public void downloadRefusedOnMobileDataStaysPausedThereAndRunsOnceOnWifi() throws Exception {
        File served = File.createTempFile("served", ".apk");
        // Serves a 64 KB file as version 2.0.0, small enough to finish in one settle once the
        // download runs.
        Files.write(served.toPath(), new byte[64 * 1024]);
        StandInBackend.setApk(served, "2.0.0");
        networkBecomes(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        Phone.start(new Intent(app, MainActivity.class)).findViewById(R.id.main_upgrade_button).performClick();
        Phone.settle();
        // Robolectric only records a started service, so the test builds DownloadService from the
        // recorded intent and runs its start command itself.
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Dialog ask = ShadowDialog.getLatestDialog();
        // The left button of the mobile-data dialog declines the download and leaves it paused.
        ask.findViewById(R.id.left_btn_tv).performClick();

        networkBecomes(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        // A change from one mobile network to another must not raise a second question; the latest
        // dialog is still the declined one.
        assertEquals(ask, ShadowDialog.getLatestDialog());
        assertEquals("下载已暂停，点击继续", UpgradeTest.tips(app));

        // Wifi alone resumes the paused download without any tap, and it finishes.
        networkBecomes(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("星遇已下载完成", UpgradeTest.tips(app));
    }

    @Test
    public void downloadUnderWayWhenWifiGoesStopsThereAndGoesOnOnWifi() throws Exception {
        File served = File.createTempFile("served", ".apk");
        // 256 KB, so the download is still unfinished when the test changes the network at the 64
        // KB mark.
        Files.write(served.toPath(), new byte[256 * 1024]);
        StandInBackend.setApk(served, "2.0.0");
        CountDownLatch gate = new CountDownLatch(1);
        // The later length check expects StandInBackend to stop after the first 64 KB of the apk
        // until the gate is opened.
        StandInBackend.holdApk(gate);
        networkBecomes(ConnectivityManager.TYPE_WIFI, 0);
        Phone.start(new Intent(app, MainActivity.class)).findViewById(R.id.main_upgrade_button).performClick();
        Phone.settle();
        Intent start = shadowOf(app).getNextStartedService();
        // The service is told where to save the apk; the partial download sits next to that path
        // with the version and ".tmp" appended.
        File target = new File(start.getStringExtra("save_path"));
        File tmp = new File(target.getPath() + "2.0.0.tmp");
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // The download writes on another thread, so the test polls for up to 15 seconds until 64
        // KB are on disk.
        for (long end = System.currentTimeMillis() + 15000; tmp.length() < 64 * 1024 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Runs whatever the download has posted to the main thread so far, before the network
        // changes.
        shadowOf(Looper.getMainLooper()).idle();

        // tell rather than networkBecomes, since settling would wait on the download that is still
        // held at the gate.
        tell(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn_tv).performClick();
        // Opening the gate lets the held transfer go on, and the download then meets the stop it
        // was given.
        gate.countDown();
        Phone.settle();
        assertFalse(target.exists());
        // The temporary file keeps exactly the 64 KB written before the stop, and no finished apk
        // appears.
        assertEquals(64 * 1024, tmp.length());
        assertEquals("下载已暂停，点击继续", UpgradeTest.tips(app));

        networkBecomes(ConnectivityManager.TYPE_WIFI, 0);
        // On wifi the download goes on from the kept part and completes.
        assertEquals("星遇已下载完成", UpgradeTest.tips(app));
    }
}
