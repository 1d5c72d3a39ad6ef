/*
 * Opens the page a push points to. It gives the shared PageRouter push mode plus the entity's
 * directType, URL and title, then navigates from the given context. A null entity or empty raw
 * data opens nothing.
 */
package com.torsaVex.android.push;

import android.content.Context;
import android.text.TextUtils;

import com.torsaVex.android.framework.navigation.PageRouter;

/**
 * 根据推送数据路由到目标的页面
 */
public class PushRouter {

    /**
     * 打开一个Activity
     */
    public static void openPushTarget(Context context, PushEntity entity, String rawData, boolean isSubActivity) {
        if (entity == null || TextUtils.isEmpty(rawData)) {
            return;
        }
        PageRouter.getInstance().setMode(PageRouter.OpenMode.PUSH)
                .setActionType(entity.getDirectType())
                .setUrl(entity.url)
                .setTitle(entity.title)
                .navigate(context);
    }
}
