/*
 * Handles a tap on a push notification. It reads the PushEntity and raw payload from the Intent
 * extras, brings the app's task forward when another app is on top, then opens the target. If
 * MainActivity is in the activity stack, the top activity routes the push through PushRouter;
 * otherwise the splash screen starts with the same data. isPushAllowed returns true, so this gate
 * never blocks.
 */
package com.torsaVex.android.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torsaVex.android.device.util.DeviceInfo;
import com.torsaVex.android.framework.ActivityStack;
import com.torsaVex.android.ui.main.MainActivity;
import com.torsaVex.android.ui.splash.SplashActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 通知栏点击消息接收器，用来判断打开什么界面。
 */
public class PushNotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        // Both extras come from PushMessageManager.createClickIntent; either is null if absent
        // from the Intent.
        PushEntity entity = (PushEntity) intent.getSerializableExtra(PushMessageManager.FIELD_ENTITY_DATA);

        String rawData = intent.getStringExtra(PushMessageManager.FIELD_SOURCE_DATA);

        if (isPushAllowed()) {

            /* 如果应用在其他任务之后，将其移到前台 */
            moveApp2Top();

            if (ActivityStack.getInstance().hasActivity(MainActivity.class)) {
                PushRouter.openPushTarget(ActivityStack.getInstance().getTopActivity(), entity, rawData, false);
            } else {
                SplashActivity.start(context, entity, rawData);
            }
        }

    }


    private boolean isPushAllowed() {
        return true;
    }

    private void moveApp2Top() {
        try {
            // Uses the top tracked activity to find the app's task. Any failure is printed, and
            // the tap still goes on to routing.
            Activity activity = ActivityStack.getInstance().getTopActivity();
            if (activity != null && activity.getTaskId() != -1) {
                ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null && isAppInBackground(am)) {
                    // MOVE_TASK_WITH_HOME places the home screen behind the task, so leaving it
                    // returns to home.
                    am.moveTaskToFront(activity.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The app counts as foreground only if its package is among the returned ones. A null result
     * from either query counts as background.
     */
    private boolean isAppInBackground(ActivityManager am) {
        String[] topPackages;
        // From Lollipop the running-task list no longer reports other apps' tasks, so process
        // importance is checked instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            topPackages = getForegroundPackages(am);
        } else {
            topPackages = getTopPackages(am);
        }

        if (topPackages != null) {
            for (String pkg : topPackages) {
                if (pkg.equals(DeviceInfo.getInstance().getPackageName())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * @return 顶部 Activity 的包名
     */
    String[] getTopPackages(ActivityManager am) {
        String[] topPackages = null;
        // Asks for only the most recent task and returns its top activity's package as a
        // one-element array.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        if (runningTasks != null && runningTasks.get(0) != null) {
            ComponentName top = runningTasks.get(0).topActivity;
            if (top != null) {
                topPackages = new String[]{top.getPackageName()};
            }
        }
        return topPackages;
    }

    String[] getForegroundPackages(ActivityManager am) {
        String[] foregroundPackages = null;

        Set<String> foregroundApps = new HashSet<>();
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = am.getRunningAppProcesses();
        if (appProcessInfos != null && !appProcessInfos.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
                // Collects every package of each foreground process. An empty process list leaves
                // the result null, which isAppInBackground treats as background.
                if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    foregroundApps.addAll(Arrays.asList(appProcessInfo.pkgList));
                }
            }
            foregroundPackages = foregroundApps.toArray(new String[foregroundApps.size()]);
        }

        return foregroundPackages;
    }

}
