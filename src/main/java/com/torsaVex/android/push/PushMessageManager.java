/*
 * Processes incoming push payloads. handlePushEntity parses the payload into a PushEntity, decides
 * whether this push alerts with default sound and vibration, tells registered web views about
 * profile or message changes, and posts a status-bar notification whose tap reaches
 * PushNotificationClickReceiver. The singleton also holds the list of web views that bridge code
 * broadcasts to. Views stay listed until removeWebView is called. A notification shows the
 * sender's photo when one loads and the app icon otherwise.
 */
package com.torsaVex.android.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.tencent.smtt.sdk.WebView;
import com.torsaVex.android.R;
import com.torsaVex.android.WebEventDispatcher;
import com.torsaVex.android.network.HttpManager;
import com.torsaVex.android.ui.callback.ImageListener;
import com.torsaVex.android.framework.ZAApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class PushMessageManager {

    private static PushMessageManager instance;
    private List<WebView> webViews;
    private PushMessageManager() {
        webViews = new ArrayList<>();
    }

    /**
     * Lazily creates the single shared instance, taking a class lock for the creation step.
     */
    public static PushMessageManager getInstance() {
        if (instance == null) {
            synchronized (PushMessageManager.class) {
                if (instance == null) {
                    instance = new PushMessageManager();
                }
            }
        }
        return instance;
    }

    private Bitmap icon;
    /**
     * Decodes the launcher corner icon once and reuses it as the large icon for every notification
     * without an avatar.
     */
    private Bitmap loadIcon(Context context) {
        if (icon == null) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_corner);
        }
        return icon;
    }

    public static final String FIELD_ENTITY_DATA = "push_entity_data";
    public static final String FIELD_SOURCE_DATA = "push_source_data";

    /**
     * Pushes seen in the current one-second window. addPendingEntity appends to it, and the
     * delayed task from handlePushEntity empties it.
     */
    private Vector<PushEntity> pendingEntities = new Vector<>();

    /**
     * Bound to the main looper, so the delayed clearing task runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    /**
     * lastPushTime is when the last alerting push arrived. alertNow records whether the latest
     * push alerts, and postNotification reads it.
     */
    private long lastPushTime;
    private boolean alertNow;

    public void handlePush(Context context, String rawData) {
        handlePushEntity(context, rawData, true);
    }

    /**
     * broadcast only decides whether onEntityReceived runs; every later step runs either way.
     */
    public void handlePushEntity(Context context, String rawData, boolean broadcast) {
        PushEntity entity = parseEntity(rawData);
        if (entity == null) {
            return;
        }

        if (broadcast) {
            onEntityReceived(context, rawData, entity);
        }

        // 距上次推送超过 1 秒才提醒，并在 1 秒后清空待处理列表
        if (System.currentTimeMillis() - lastPushTime >= 1000L) {
            // Example: pushes arrive at 0, 400 and 1200 ms. The first alerts. The one at 400 ms is
            // quiet because 400 < 1000. The one at 1200 ms alerts again because 1200 - 0 >= 1000.
            // A quiet push does not move lastPushTime.
            alertNow = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearPending();
                }
            }, 1000L);
            lastPushTime = System.currentTimeMillis();
        } else {
            alertNow = false;
        }
        addPendingEntity(entity);
        refreshWebViews(entity);

        // The random value is both the notification ID and the PendingIntent request code. This
        // keeps notifications apart, so FLAG_UPDATE_CURRENT does not overwrite another
        // notification's extras. A repeated random value would replace the earlier notification.
        int requestCode = new Random().nextInt();

        // notifyUnreadChanged returns true for every directType, so a notification is posted for
        // each parsed push.
        if (notifyUnreadChanged(entity)) {
            Intent intent = createClickIntent(context, rawData, entity);
            if (hasAvatar(entity)) {
                showAvatarNotification(context, requestCode, entity.title, entity.msg, entity.photo, intent);
            } else {
                showNotification(context, requestCode, entity.title, entity.msg, intent);
            }
        }

    }

    /**
     * Synchronized with addPendingEntity, because the clear runs on the main thread, which may not
     * be the thread calling handlePush.
     */
    private synchronized void clearPending() {
        if (pendingEntities == null || pendingEntities.size() == 0) {
            return;
        }

        pendingEntities.clear();
    }

    private synchronized void addPendingEntity(PushEntity entity) {
        pendingEntities.add(entity);
    }

    /**
     * Returns null only for empty data. PushEntity catches its own JSON errors, so malformed data
     * still gives an entity with default fields.
     */
    private PushEntity parseEntity(String rawData) {
        if (TextUtils.isEmpty(rawData)) {
            return null;
        }

        PushEntity entity = null;
        try {
            entity = new PushEntity(rawData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entity;
    }

    private void onEntityReceived(Context context, String rawData, PushEntity entity) {
    }

    /**
     * Business types 109 and 110 send a user-info-change event to the registered web views; other
     * types leave them alone.
     */
    private void refreshWebViews(PushEntity entity) {
        if (entity == null) return;

        switch (entity.getBizType()) {
            case 109:
            case 110:
                if (webViews.size() > 0) {
                    WebEventDispatcher.dispatchUserInfoChange(webViews, true);
                }
        }
    }

    public void addWebView(WebView webView) {
        webViews.add(webView);
    }

    public List<WebView> getWebViews() {
        return webViews;
    }

    public void removeWebView(WebView webView) {
        webViews.remove(webView);
    }

    private boolean notifyUnreadChanged(PushEntity entity) {
        if (entity == null) {
            return false;
        }
        // Types 13 and 15 send a message event with the sender's memberId to the web views. They
        // also send the local unread-tab broadcast, then return true like every other type.
        switch (entity.getDirectType()) {
            case 13:

            case 15:

                if (webViews.size() > 0) {
                    WebEventDispatcher.dispatchMessagePush(webViews, entity.memberId);
                }
                LocalBroadcastManager.getInstance(ZAApplication.getContext()).sendBroadcast(new Intent("action_get_tab_unread_message_num"));
                break;
            default:
                return true;
        }
        return true;
    }

    /*
	检查是否需要在推送消息中提供图标。
	*/
    private boolean hasAvatar(PushEntity entity) {
        return entity != null && !TextUtils.isEmpty(entity.photo);
    }

    /*
	开始图标下载和显示推送通知。
	*/
    private void showAvatarNotification(final Context context, final int notificationId, final String title, final String msg, String photoUrl, final Intent intent) {
        if (TextUtils.isEmpty(photoUrl)) {
            showNotification(context, notificationId, title, msg, intent);
            return;
        }

        // The avatar loads asynchronously. Either way one notification is posted under the same
        // ID, with the photo on success or the app icon on failure.
        HttpManager.getInstance().loadBitmap(photoUrl, new ImageListener() {
            @Override
            public void onFailure() {
                showNotification(context, notificationId, title, msg, intent);
            }
            @Override
            public void onLoaded(Bitmap bitmap) {
                postNotification(context, notificationId, title, msg, intent, bitmap);
            }
        });
    }

    /* 显示普通通知栏。 */
    private void showNotification(Context context, int notificationId, String title, String msg, Intent intent) {
        postNotification(context, notificationId, title, msg, intent, null);
    }

    private void postNotification(Context context, int notificationId, String title, String msg, Intent intent, Bitmap avatar) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        if (avatar != null) {
            builder.setLargeIcon(avatar);
        } else {
            builder.setLargeIcon(loadIcon(context));
        }

        builder.setSmallIcon(R.drawable.notification_small_icon)
                .setContentIntent(PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setTicker(context.getString(R.string.notification_ticker))
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle(title)
                .setContentText(msg)
                .setOngoing(false)
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setAutoCancel(true);
        // alertNow is read when the notification is built. For an avatar that finishes loading
        // after a later push, it may reflect that later push.
        if (alertNow) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        Notification notification = builder.build();
        nm.notify(notificationId, notification);
    }

    private Intent createClickIntent(Context context, String rawData, PushEntity entity) {
        // The explicit class sends the tap to PushNotificationClickReceiver. Both the raw text and
        // the serialized entity are attached, because routing uses both.
        Intent intent = new Intent(context, PushNotificationClickReceiver.class);
        intent.setAction("com.torsaVex.android.action.push.click");
        intent.putExtra(PushMessageManager.FIELD_SOURCE_DATA, rawData);
        intent.putExtra(PushMessageManager.FIELD_ENTITY_DATA, entity);
        return intent;
    }

}
