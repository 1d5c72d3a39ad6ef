/*
 * Finds the text colour the device uses for notification titles, so that custom notification
 * layouts can match it. The result is cached in a static field; -1 means unknown, and detection is
 * tried again on the next call. For a context that is not an AppCompatActivity, it builds a real
 * Notification with a marker title, applies its content view and reads the title's colour. For an
 * activity, or when that path fails, it inflates the default layout and takes the android title
 * view or else the largest TextView.
 */
package com.torsaVex.android.upgrade;

import android.app.Notification;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NotificationColorUtil {

    /**
     * Shared by all callers and never reset, with -1 doubling as "not found yet".
     */
    private static int titleColor = -1;

    public static int getNotificationTextColor(Context context) {
        try {
            if (titleColor == -1) {
                if (context instanceof AppCompatActivity) {
                    titleColor = readTitleColorFromLayout(context);
                } else {
                    titleColor = readTitleColorFromNotification(context);
                }
            }
            return titleColor;
        } catch (Exception e) {
            // On any exception, the cached value is returned, which is -1 if nothing has been
            // found.
            return titleColor;
        }
    }

    private static int readTitleColorFromNotification(Context context) {
        int color = -1;
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        // The marker text lets the traversal below identify the title view by its content when the
        // view has no android.R.id.title.
        notificationBuilder.setContentTitle("notification_title");
        Notification notification = notificationBuilder.build();
        try {
            // If contentView is null, apply throws, and the catch falls back to the layout path.
            RemoteViews remoteViews = notification.contentView;
            ViewGroup viewgroup = (ViewGroup) remoteViews.apply(context, new FrameLayout(context));
            TextView tvTitle = (TextView) viewgroup.findViewById(android.R.id.title);
            if (tvTitle == null) {
                // The visitor writes straight into the static cache. If no TextView carries the
                // marker, the cache stays -1.
                traverseViews(viewgroup, new ViewVisitor() {
                    @Override
                    public void visit(View view) {
                        if (view instanceof TextView) {
                            TextView tv = (TextView) view;
                            if ("notification_title".equals(tv.getText().toString())) {
                                titleColor = tv.getCurrentTextColor();
                            }
                        }
                    }
                });
                // This path only runs while nothing is cached, so the value here is -1 unless the
                // marker view was found.
                color = titleColor;
            } else {
                color = tvTitle.getCurrentTextColor();
            }
        } catch (Exception e) {
            // Any failure in the notification path tries the layout-inflation path instead.
            color = readTitleColorFromLayout(context);
        }

        return color;
    }

    private static int readTitleColorFromLayout(Context context) {
        int color = -1;
        try {
            // Only the layout id is taken from a default notification. Inflating it with this
            // context applies the context's theme to the colours.
            int layoutId = new Notification.Builder(context).build().contentView.getLayoutId();
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup viewgroup = (ViewGroup) inflater.inflate(layoutId, null);
            TextView tvTitle = (TextView) viewgroup.findViewById(android.R.id.title);
            if (tvTitle == null) {
                // Without the android title view, the TextView with the largest text size is taken
                // as the title.
                color = findTitleColorInViews(viewgroup);
            } else {
                color = tvTitle.getCurrentTextColor();
            }
        } catch (Exception e) {
            return color;
        }
        return color;
    }

    private interface ViewVisitor {
        void visit(View view);
    }

    /**
     * Depth-first pre-order walk: each parent is visited before its children, and children in
     * index order.
     */
    private static void traverseViews(View parent, ViewVisitor visitor) {
        if (parent == null || visitor == null) {
            return;
        }

        visitor.visit(parent);

        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                traverseViews(viewGroup.getChildAt(i), visitor);
            }
        }
    }

    private static int findTitleColorInViews(View view) {
        if (view == null) {
            return -1;
        }
        List<TextView> list = collectTextViews(view);
        int maxIndex = indexOfLargestText(list);
        // Integer.MIN_VALUE marks an empty list. Example: text sizes 12, 16 and 16 select index 1,
        // because only a strictly larger size replaces the current best.
        return maxIndex == Integer.MIN_VALUE ? -1 : list.get(maxIndex).getCurrentTextColor();

    }

    private static int indexOfLargestText(List<TextView> list) {
        // Starts below any real text size, so the first view always becomes the first candidate.
        float maxSize = Integer.MIN_VALUE;
        int maxIndex = Integer.MIN_VALUE;
        int index = 0;
        for (TextView view : list) {
            if (maxSize < view.getTextSize()) {
                maxSize = view.getTextSize();
                maxIndex = index;
            }
            index++;
        }
        return maxIndex;
    }

    private static List<TextView> collectTextViews(View view) {
        final List<TextView> list = new ArrayList<>();
        traverseViews(view, new ViewVisitor() {
            @Override
            public void visit(View view) {
                if (view instanceof TextView) {
                    list.add((TextView) view);
                }
            }
        });
        return list;
    }
}
