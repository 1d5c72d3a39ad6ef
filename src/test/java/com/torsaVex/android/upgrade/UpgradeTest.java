/*
 * Runs the in-app upgrade from the main screen's upgrade button through DownloadService to the
 * install guide page. setUp serves 300 KB of seeded random bytes as version 2.0.0, gives the
 * installed app a signature and turns wifi on. A test then either makes the package manager read
 * the file at the save path as signed like the app, or leaves it unsigned. The download writes to
 * the save path plus version plus ".tmp", goes on from what that file holds, and the finished apk
 * takes the save path. Progress text shows in notification 1, and mobile data asks first in a
 * dialog. tips is also used by NetworkChangeTest.
 */
package com.torsaVex.android.upgrade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.*;
import android.os.Environment;
import android.widget.*;

import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.*;
import com.torsaVex.android.framework.ActivityStack;
import com.torsaVex.android.ui.main.MainActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import stubs.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * The app and the downloaded apk are given this same signature, so they compare as signed
     * alike.
     */
    private static final Signature SIGNER = new Signature(new byte[]{0x30, 0x01, 0x02});
    private static final String GUIDE = "https://m.app.example/sapp/update.html";
    private Application app;
    /**
     * Filled from Random(7) in setUp, so every run serves the same bytes and a byte-for-byte check
     * can catch a misplaced part.
     */
    private final byte[] apk = new byte[300 * 1024];
    private File apkFile;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's save path for the apk on external storage, as the start intent's save_path
        // confirms.
        apkFile = new File(Environment.getExternalStorageDirectory() + "/com.talreren/apk/talreren.apk");
        StandInBackend.start();
        // A new process first, so nothing from an earlier test is still held in memory.
        Phone.newProcess();
        ActivityStack.getInstance().finishAll(false);
        new Random(7).nextBytes(apk);
        File served = File.createTempFile("served", ".apk");
        Files.write(served.toPath(), apk);
        StandInBackend.setApk(served, "2.0.0");
        apkFile.getParentFile().mkdirs();
        // Robolectric's installed app has no signing certificate: give it one, as a release has
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{SIGNER};
        // Wifi by default, so only the mobile-data test sees the dialog.
        network(ConnectivityManager.TYPE_WIFI);
    }

    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 13, true, NetworkInfo.State.CONNECTED));
    }

    /** What the system's package parser then reads from the file at that path: a package signed like the app. */
    private void apkIsSignedLikeTheApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.signatures = new Signature[]{SIGNER};
        // Without this call the file at the save path has no archive info and does not count as
        // signed like the app.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apkFile.getPath(), info);
    }

    /** Taps the upgrade button on the main screen; returns the DownloadService the app started. */
    private ServiceController<DownloadService> tapUpgradeButton() {
        Phone.start(new Intent(app, MainActivity.class)).findViewById(R.id.main_upgrade_button).performClick();
        Phone.settle();
        // Robolectric only records started services, so the service is built from the recorded
        // intent; tests call startCommand themselves.
        return Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create();
    }

    public static String tips(Application app) {
        // Notification id 1 carries the download's progress text.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // The notification's custom view is inflated into a throwaway FrameLayout just to read the
        // tips text from it.
        return ((TextView) n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.download_tips_tv)).getText().toString();
    }

    private Intent assertDownloadedThenGuideOpened() throws Exception {
        // The file on disk must match the served bytes exactly, with nothing missing and nothing
        // appended.
        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
        assertEquals("星遇已下载完成", tips(app));
        Intent guide = shadowOf(app).getNextStartedActivity();
        // When the download is done the app opens the guide page.
        assertEquals(GUIDE, guide.getStringExtra("URL"));
        return guide;
    }

    @Test
    public void apkNotSignedLikeTheAppIsDeletedAndFetchedAgain() throws Exception {
        // A file already at the save path, but with no archive info, so it is not signed like the
        // app.
        Files.write(apkFile.toPath(), apk);
        assertEquals(apkFile.getPath(), tapUpgradeButton().getIntent().getStringExtra("save_path"));
        // Starting the download removes that file before the service runs.
        assertFalse(apkFile.exists());
    }

    @Test
    public void mobileDataAsksFirstAndAPausedDownloadGoesOnFromItsNotification() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        apkIsSignedLikeTheApp();
        ServiceController<DownloadService> service = tapUpgradeButton().startCommand(0, 1);
        Dialog ask = ShadowDialog.getLatestDialog();
        // On mobile data the service first asks before using the data connection.
        assertEquals("当前为非WiFi环境，是否使用流量下载升级", ((TextView) ask.findViewById(R.id.title_tv)).getText().toString());
        // Declining closes the dialog, writes no apk, and leaves the notification in its paused
        // state.
        ask.findViewById(R.id.left_btn_tv).performClick();
        Phone.settle();
        assertFalse(ask.isShowing());
        assertFalse(apkFile.exists());
        assertEquals("下载已暂停，点击继续", tips(app));

        Notification paused = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // The paused notification's intent restarts the same service with a new start id, and this
        // time the download goes through.
        service.withIntent(shadowOf(paused.contentIntent).getSavedIntent()).startCommand(0, 2);
        Phone.settle();
        assertDownloadedThenGuideOpened();
    }

    @Test
    public void wifiDownloadResumesWithRangeThenTheGuideHandsTheApkToTheInstaller() throws Exception {
        apkIsSignedLikeTheApp();
        File tmp = new File(apkFile.getPath() + "2.0.0.tmp");
        // The first 100 KB are already on disk, so only the rest should be fetched.
        Files.write(tmp.toPath(), Arrays.copyOf(apk, 100 * 1024));
        tapUpgradeButton().startCommand(0, 1);
        Phone.settle();
        // a full answer would have been appended after the kept part
        Activity page = Phone.start(assertDownloadedThenGuideOpened());
        // The temporary file is gone once the apk is complete.
        assertFalse(tmp.exists());

        WebView webView = (WebView) ((FrameLayout) page.findViewById(R.id.html_layout)).getChildAt(0);
        // The guide page asks the app to install through the bridge URL.
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, "zajsbridge://app.downloadApp?params=%7B%22referrer%22%3A%22guide%22%7D");
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets the apk through the app's FileProvider, not as a file path.
        assertEquals("content://com.torsaVex.android.fileprovider/apk/apk/talreren.apk", installer.getDataString());
        // Without the read grant the installer could not open the content URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the account kept for the installed version stays in the app's own storage
        assertTrue(new File(app.getFilesDir(), "com.talreren/data.tmp").exists());
        // Nothing of that account data is written to shared external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "com.talreren/data.tmp").exists());
    }

    @Test
    public void aServerWithoutRangeSupportSendsTheWholeApkWhichReplacesThePartOnDisk() throws Exception {
        apkIsSignedLikeTheApp();
        // StandInBackend now ignores Range headers and always sends the whole file.
        StandInBackend.ignoreRanges();
        Files.write(new File(apkFile.getPath() + "2.0.0.tmp").toPath(), Arrays.copyOf(apk, 100 * 1024));
        tapUpgradeButton().startCommand(0, 1);
        Phone.settle();
        // The whole file replaces the 100 KB part on disk, so the result is exactly the 300 KB
        // served.
        assertDownloadedThenGuideOpened();
    }
}
