/*
 * Coordinates the app's self-upgrade. It either installs a package already saved in external
 * storage or asks the server for the download URL and version and starts DownloadService. A saved
 * package counts only if the MD5 hex of its first signing certificate matches the running app's; a
 * file that does not match is deleted. A successful check is cached for 20 seconds, so repeated
 * calls skip re-reading the archive. getApkFilePath creates the directories and a .nomedia marker
 * on every call.
 */
package com.torsaVex.android.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.torsaVex.android.config.ConfigLoader;
import com.torsaVex.android.config.url.UrlKey;
import com.torsaVex.android.framework.ActivityStack;
import com.torsaVex.android.framework.ZAApplication;
import com.torsaVex.android.tracking.EventTracker;
import com.torsaVex.android.ui.callback.ResultCallback;
import com.torsaVex.android.ui.html.BaseHtmlActivity;
import com.torsaVex.android.util.AccountFileWriter;
import com.torsaVex.android.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class UpgradeManager {
    /**
     * Created lazily by getInstance and shared across the app.
     */
    private static UpgradeManager instance;
    private static final byte[] instanceLock = new byte[0];
    /**
     * Only read and written through isDownloading and setDownloading; nothing else in this class
     * changes it.
     */
    private boolean downloading = false;
    private boolean signatureMatched = false;
    /**
     * Together with signatureMatched, this skips a full re-check within 20 seconds of the last
     * one.
     */
    private long lastVerifyTime;//上次验证签名任务的时间
    private final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private LoginWindowApi updateApi = new LoginWindowApi();

    private UpgradeManager() {

    }

    public static UpgradeManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                instance = new UpgradeManager();
            }
        }
        return instance;
    }

    /**
     * When no valid package exists, userNeedInstall becomes DownloadService's showNotification
     * flag.
     */
    public void installOrDownload(boolean userNeedInstall, String source) {
        if (hasValidApk()) {
            installApk(ActivityStack.getInstance().getTopActivity(), getApkFilePath(), source);
        } else {
            downloadApk(userNeedInstall, source);
        }
    }

    /**
     * Opens the install guide over the top activity only when the saved package verifies. A
     * missing or deleted file shows nothing.
     */
    public void showInterceptPage() {
        if (hasValidApk()) {
            String url = ConfigLoader.getUrl(UrlKey.INSTALL_APP);
            BaseHtmlActivity.start(ActivityStack.getInstance().getTopActivity(), url, null, true, true);

            //埋点，用户进入拦截页
            EventTracker.getInstance().trackEvent("拦截安装页面", null, 0);
        }
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * The reply supplies downloadURL and latestVersion, and the version becomes part of the temp
     * file name. Server and network failures are ignored, so nothing starts and no message
     * appears.
     */
    public void downloadApk(final boolean showNotification, final String source) {
        updateApi.fetchWindowData(new ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject result = new JSONObject(json);
                    // Without "data", optJSONObject returns null and the next line throws. The
                    // catch only logs, so no download starts.
                    JSONObject data = result.optJSONObject("data");
                    final String url = data.optString("downloadURL");
                    final String version = data.optString("latestVersion");
                    // Missing keys come back from optString as empty strings and are passed on as
                    // they are.
                    DownloadService.start(ZAApplication.getContext(), url, getApkFilePath(), showNotification, source, version);
                    if (showNotification) {
                        ToastUtil.showToast(ZAApplication.getContext(), "正在下载中，请稍候");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
            }

            @Override
            public void onResponse(String code, String msg) {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void installApk(Context context, String path, String source) {
        // Account data is saved before control is handed to the system installer.
        AccountFileWriter.saveAccount();

        EventTracker.getInstance().trackEvent("唤起系统apk安装页面", source, 0);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri outputUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outputUri = FileProvider.getUriForFile(context, "com.torsaVex.android.fileprovider", new File(path));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            outputUri = Uri.fromFile(new File(path));
        }
        // NEW_TASK is added on both branches, so the pre-N path also gets it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(outputUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    //apk下载目录，位于外部存储根目录下
    private String getApkDirectory() {
        // On the first call the folder may not exist yet. createNewFile then throws an IOException
        // that is only logged, and getApkFilePath's mkdirs creates the folder so that later calls
        // create the marker.
        String path = Environment.getExternalStorageDirectory() + File.separator + "com.talreren" + File.separator;
        //创建.nomedia文件，避免目录被媒体库扫描
        try {
            (new File(path, ".nomedia")).createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * A file that does not match is deleted, so the next install request downloads a fresh copy.
     */
    public boolean hasValidApk() {
        File apk = new File(getApkFilePath());
        if (apk.exists()) {
            boolean verify = verifySignature();
            if (!verify) {
                apk.delete();
            }
            return verify;
        }
        return false;
    }

    //apk文件存储位置
    private String getApkFilePath() {
        // The package sits in an "apk" subfolder of the download directory, and mkdirs also
        // creates any missing parents.
        String temp = getApkDirectory() + "apk";
        if (!new File(temp).exists()) {
            new File(temp).mkdirs();
        }
        String filePath = temp + File.separator + "talreren.apk";
        return filePath;
    }

    private boolean verifySignature() {
        // Within 20 seconds of the last check, an earlier match is reused without reading the
        // archive. An earlier mismatch always leads to a new check.
        if (signatureMatched) {
            if (System.currentTimeMillis() - lastVerifyTime < 20 * 1000) {
                return true;
            }
        }
        lastVerifyTime = System.currentTimeMillis();
        try {
            PackageInfo pi = ZAApplication.getContext().getPackageManager().getPackageArchiveInfo(getApkFilePath(), PackageManager.GET_SIGNATURES);
            if (pi != null && !TextUtils.isEmpty(pi.packageName)) {
                Signature[] sigs = pi.signatures;
                if (sigs != null && sigs.length > 0) {
                    // Only the first signature on each side is compared, as uppercase MD5 hex.
                    String apkSignature = toHex(md5Safe(sigs[0].toByteArray()));
                    PackageInfo appPackageInfo = ZAApplication.getContext().getPackageManager().getPackageInfo(ZAApplication.getContext().getPackageName(), PackageManager.GET_SIGNATURES);
                    if (appPackageInfo != null) {
                        Signature[] appSignatures = appPackageInfo.signatures;
                        if (appSignatures != null && appSignatures.length > 0) {
                            String appSignature = toHex(md5Safe(appSignatures[0].toByteArray()));
                            // The assignment stores the outcome for the 20-second shortcut.
                            return signatureMatched = apkSignature.equals(appSignature);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A NoSuchAlgorithmException is logged and an empty array is returned instead of propagating
     * the exception.
     */
    private byte[] md5Safe(byte[] input) {
        byte[] ret;
        try {
            ret = computeMd5(input);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            ret = new byte[0];
        }
        return ret;
    }

    private byte[] computeMd5(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(input, 0, input.length);
        return messageDigest.digest();
    }

    /**
     * 计算二进制数据的大写十六进制文本，每个字节两位
     */
    private String toHex(byte[] in) {
        // Example: the byte 0x3A gives "3A", and the byte -1 gives "FF", because the mask drops
        // the sign-extended bits before the shift.
        StringBuilder sb = new StringBuilder(in.length * 2);
        for (byte b : in) {
            sb.append(HEX_DIGITS[(b & 0xF0) >> 4]);
            sb.append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

}
