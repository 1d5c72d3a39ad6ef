/*
 * Runs an app package download as a started service, shows progress in a custom notification, and
 * pauses on mobile data until the user agrees. onStartCommand records the intent and either starts
 * at once (on Wi-Fi, or with keep_state 2) or shows a confirm dialog. startDownload hands the URL,
 * save path and a version-named temp file to HttpManager, whose listener feeds updateProgress.
 * updateProgress builds the notification once and maps the codes 100 (done), -1 (failed), -2
 * (paused) and 0 (preparing) to text and a tap action. Network changes pause, resume or ask again,
 * and the downloading flag is shared by all of these paths.
 */
package com.torsaVex.android.upgrade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;

import com.torsaVex.android.R;
import com.torsaVex.android.config.ConfigLoader;
import com.torsaVex.android.config.url.UrlKey;
import com.torsaVex.android.device.util.DeviceInfo;
import com.torsaVex.android.framework.ActivityStack;
import com.torsaVex.android.network.HttpManager;
import com.torsaVex.android.tracking.EventTracker;
import com.torsaVex.android.ui.callback.LoadListener;
import com.torsaVex.android.ui.html.BaseHtmlActivity;
import com.torsaVex.android.util.DeviceUtil;
import com.torsaVex.android.util.NetworkChangeManager;
import com.torsaVex.android.widget.ConfirmDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Future;

public class DownloadService extends Service implements NetworkChangeManager.NetworkListener {

    /**
     * Set in the task's onStart, and cleared in onFinish or when a mobile-data switch cancels the
     * task. While true, startDownload does not launch a second task.
     */
    private boolean downloading;
    /**
     * 0 means the user has not answered yet. Besides the dialog, a value of 2 also arrives through
     * the resume intent built for the notification.
     */
    private int keepState = 0;// 1:取消 2:确认，由用户选择
    private boolean showNotification;
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private Intent currentIntent;
    private String source;
    /**
     * -1 means no colour was detected, and the layout's own colours are then kept.
     */
    private int titleTextColor = -1;//通知标题的字体色
    private ConfirmDialog mobileDataDialog;
    /**
     * Handle of the running HttpManager download. The listener checks whether it was cancelled so
     * that late callbacks are ignored.
     */
    private Future<?> downloadTask;

    public DownloadService() {
    }

    /**
     * Writes the extras under the same keys that onStartCommand, startDownload and the resume
     * intent read back, so renaming a key here means renaming it in all of those places.
     */
    public static void start(Context context, String url, String path, boolean showNotification, String source, String lastVersion) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("download_url", url);
        intent.putExtra("save_path", path);
        intent.putExtra("show_notification", showNotification);
        intent.putExtra("source", source);
        intent.putExtra("lastVersion", lastVersion);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy, so onNetworkChanged is only called while
        // the service exists.
        NetworkChangeManager.getInstance().registerListener(this, this);
        // A service is not an AppCompatActivity, so when nothing is cached the colour is read
        // through the notification-based path.
        titleTextColor = NotificationColorUtil.getNotificationTextColor(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = Service.START_NOT_STICKY;

        // A null intent stops the service at once. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        if (intent == null) {
            stopSelf();
            return result;
        }

        // Stored so that the dialog's confirm button, network changes and the resume action can
        // all restart from these extras.
        currentIntent = intent;

        showNotification = intent.getBooleanExtra("show_notification", false);
        source = intent.getStringExtra("source");
        // While a download runs, a repeated start only refreshes showNotification and source and
        // returns START_NOT_STICKY; keep_state is not read again.
        if (!downloading) {

            keepState = intent.getIntExtra("keep_state", 0);
            int type = DeviceInfo.getInstance().getNetworkType();
            // keep_state 2 means mobile data was already accepted, for example through the
            // notification's resume action, so no dialog is shown.
            if (type == DeviceUtil.NETWORK_WIFI || keepState == 2) {
                startDownload(intent);
            } else {
                //只对于主动更新
                showMobileDataDialog();
            }

            // Only a fresh start takes the base class's default result instead of
            // START_NOT_STICKY.
            result = super.onStartCommand(intent, flags, startId);
        }
        return result;
    }

    /**
     * 实际下载
     */
    public synchronized void startDownload(Intent intent) {

        // The dialog and the network listener pass currentIntent, which may still be null.
        if (intent == null) {
            return;
        }

        String url = intent.getStringExtra("download_url");
        String path = intent.getStringExtra("save_path");
        String version = intent.getStringExtra("lastVersion");
        // When a task is already running, this only logs a repeated proactive-download event
        // (value 1) instead of starting another task.
        if (downloading) {
            if (showNotification) {
                EventTracker.getInstance().trackEvent("主动下载", source, 1);
            }
        } else {
            // Example: path "/x/a.apk" and version "5.1" give the temp file "/x/a.apk5.1.tmp".
            String zaTmpFilePath = path + version + ".tmp";
            downloadTask = HttpManager.getInstance().download(url, path, zaTmpFilePath, new LoadListener() {
                @Override
                public void onStart() {
                    // A task cancelled before it started ignores this callback, so downloading
                    // stays false.
                    if (downloadTask.isCancelled()) {
                        return;// 开始前已暂停
                    }
                    downloading = true;
                    updateProgress(0);
                }

                @Override
                public void onFinish(boolean isCompleted, String errorMessage, Exception e) {
                    // Cleared first so that later startDownload calls, including the one reached
                    // through onNetworkChanged below, can launch a new task.
                    downloading = false;
                    if (!isCompleted) {
                        if (e != null && e instanceof IOException) {
                            // A timeout IOException is treated as lost connectivity and sent
                            // through onNetworkChanged with the current network type, which may
                            // pause, prompt or restart. Any other error shows the failed state.
                            if (e.getMessage() != null && e.getMessage().contains("Connection timed out")) {//已断网
                                onNetworkChanged(DeviceInfo.getInstance().getNetworkType());
                            } else {
                                updateProgress(-1);
                            }
                        } else {
                            updateProgress(-1);
                        }
                    } else {
                        EventTracker.getInstance().trackEvent("下载成功统计", source, 0);
                        updateProgress(100);
                        // showInterceptPage opens the install guide only if the saved package
                        // passes signature verification.
                        UpgradeManager.getInstance().showInterceptPage();
                        //发送下载完成广播
                        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(new Intent("app_download_finish"));
                        // The service stops only on success. After a failure it stays alive, so a
                        // network change or a tap on the notification can resume the download.
                        stopService();
                    }
                }

                @Override
                public void onProgress(int progress) {
                    // Progress from a cancelled task is dropped so that it cannot overwrite the
                    // paused state.
                    if (downloadTask.isCancelled()) {
                        return;// 已暂停
                    }
                    updateProgress(progress);
                }

                @Override
                public void onResult(boolean freshStart) {
                    if (showNotification) {
                        EventTracker.getInstance().trackEvent("主动下载", source, 0);
                    } else {
                        // For silent downloads, the tracked value is 1 for a fresh start and 2
                        // otherwise.
                        EventTracker.getInstance().trackEvent("静默下载", source, freshStart ? 1 : 2);
                    }
                }
            });
        }
    }

    private void stopService() {
        stopSelf();
    }

    /**
     * The builder and its RemoteViews are created once and then reused, so the time text shows the
     * moment of the first update.
     */
    private void updateProgress(int progress) {
        if (notificationBuilder == null) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.item_download_notification_layout);//设置自定义通知
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_corner));
            notificationBuilder.setSmallIcon(R.drawable.notification_small_icon)
                    .setTicker("正在下载完整星遇")
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT).setOngoing(false)
                    .setAutoCancel(true)
                    .setCustomContentView(remoteViews);

            Date date = new Date();
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            String str = format.format(date);
            remoteViews.setTextViewText(R.id.time_tv, str);

            // If setting the colour fails, the error is only logged and the notification keeps the
            // layout's colours.
            if (titleTextColor != -1) {
                try {
                    //设置标题字体色
                    remoteViews.setTextColor(R.id.time_tv, titleTextColor);
                    remoteViews.setTextColor(R.id.download_tips_tv, titleTextColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            notification = notificationBuilder.build();
        }
        //根据进度设置提示文字：100完成，-1失败，-2暂停，0准备
        String tips = "正在下载中，当前进度" + progress + "%";
        // Any value of 100 or more counts as done. Other values, such as 50, keep the percentage
        // text and leave the last tap action unchanged.
        if (progress >= 100) {
            tips = "星遇已下载完成";
            updateNotificationAction(100);
        } else if (progress == -1) {
            tips = "下载失败，可能网络出了点问题";
            updateNotificationAction(-1);
        } else if (progress == -2) {
            tips = "下载已暂停，点击继续";
            updateNotificationAction(-2);
        } else if (progress == 0) {
            tips = "准备下载";
            updateNotificationAction(0);
        }

        RemoteViews remoteViews = notificationBuilder.getContentView();
        remoteViews.setTextViewText(R.id.download_tips_tv, tips);
        remoteViews.setProgressBar(R.id.download_progress_view, 100, progress, false);

        // A silent download cancels notification id 1 instead, so nothing is shown even though the
        // state is still updated.
        if (showNotification) {
            notificationManager.notify(1, notification);
        } else {
            notificationManager.cancel(1);
        }
    }

    /**
     * @param status 下载状态：100完成，-1失败，-2暂停
     */
    private void updateNotificationAction(int status) {
        // After the tap action changes, the notification is rebuilt so that the next notify uses
        // the new action.
        switch (status) {
            case 100:
                String url = ConfigLoader.getUrl(UrlKey.INSTALL_APP);//安装指引
                Intent intent = new Intent(this, BaseHtmlActivity.class);
                intent.putExtra("URL", url);
                intent.putExtra("show_skip_tv", true);
                // When the download is done, a tap opens the install guide in the in-app web page
                // with its skip option.
                PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pIntent);
                break;
            case -2:
            case -1:
                // Without a stored intent there is nothing to resume, so this returns before the
                // rebuild and the current tap action stays.
                if (currentIntent == null) {
                    return;
                }
                Intent keepDownloadIntent = new Intent(this, DownloadService.class);
                keepDownloadIntent.putExtra("download_url", currentIntent.getStringExtra("download_url"));
                keepDownloadIntent.putExtra("save_path", currentIntent.getStringExtra("save_path"));
                keepDownloadIntent.putExtra("show_notification", true);
                keepDownloadIntent.putExtra("source", source);
                keepDownloadIntent.putExtra("lastVersion", currentIntent.getStringExtra("lastVersion"));
                // keep_state 2 together with show_notification true makes onStartCommand start at
                // once on any network, without the dialog, provided no task is running.
                keepDownloadIntent.putExtra("keep_state", 2);
                // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose
                // extras are replaced each time.
                PendingIntent callPendingIntent = PendingIntent.getService(this, 0,
                        keepDownloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(callPendingIntent);
                break;
            default:
                // The preparing state (0) clears any earlier tap action.
                notificationBuilder.setContentIntent(null);
                break;
        }
        notification = notificationBuilder.build();
    }

    /**
     * 非WiFi环境下提示是否使用流量下载
     */
    private void showMobileDataDialog() {
        // The dialog appears only for notified downloads that have no answer yet. After a decline
        // it stays hidden until a new start command reads keep_state again.
        if (showNotification && keepState == 0) {
            // A dialog that is already showing is reused rather than stacking another one.
            if (mobileDataDialog == null || !mobileDataDialog.isShowing()) {
                mobileDataDialog = new ConfirmDialog(ActivityStack.getInstance().getTopActivity())
                        .setTitle("当前为非WiFi环境，是否使用流量下载升级")
                        .setRightText("继续下载")
                        .setLeftListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EventTracker.getInstance().trackEvent("非wifi主动下载确认按钮点击", source, 0);
                                keepState = 1;//1：取消 2：确认
                                updateProgress(-2);
                                mobileDataDialog.dismiss();
                            }
                        })
                        .setRightListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Set to 2 before starting, so later mobile-network events keep
                                // the download going instead of pausing again.
                                keepState = 2;
                                startDownload(currentIntent);
                                mobileDataDialog.dismiss();
                            }
                        });
                mobileDataDialog.show();
                EventTracker.getInstance().trackEvent("非wifi主动下载的提示页面曝光", source, 0);
            }
        }
    }

    @Override
    public void onNetworkChanged(int networkStatus) {
        if (currentIntent == null) {
            return;
        }
        // Only the three mobile types and Wi-Fi are handled. Any other status leaves the download
        // as it is.
        switch (networkStatus) {
            case DeviceUtil.NETWORK_2G:
            case DeviceUtil.NETWORK_3G:
            case DeviceUtil.NETWORK_4G:
                // 切换到非wifi
                updateProgress(-2);
                if (keepState == 2) {
                    // 已经选择了继续下载
                    startDownload(currentIntent);
                } else {
                    // 未确认使用流量：停下正在进行的下载，临时文件留作续传
                    if (downloadTask != null) {
                        // Cancelling with interrupt stops the transfer. Clearing downloading right
                        // after lets a later startDownload begin a new task without waiting for
                        // onFinish.
                        downloadTask.cancel(true);
                    }
                    downloading = false;
                    showMobileDataDialog();
                }
                break;
            case DeviceUtil.NETWORK_WIFI:
                if (mobileDataDialog != null && mobileDataDialog.isShowing()) {
                    mobileDataDialog.dismiss();
                }
                // Wi-Fi resumes without asking. If a task is still running, startDownload only
                // logs.
                startDownload(currentIntent);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkChangeManager.getInstance().unregisterListener(this);
    }

}
