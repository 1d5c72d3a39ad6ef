/*
 * Keeps a process-wide singleton list of live activities in registration order, so code can find
 * the top one, check whether a class is open, or finish them all. BaseActivity registers each
 * instance in onCreate and unregisters it in onDestroy.
 */
package com.torsaVex.android.framework;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {

    private static ActivityStack instance;
    /**
     * Created lazily on the first push, so every reader checks for null.
     */
    private Stack<Activity> activityStack;

    private ActivityStack() {
    }

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        activityStack.add(activity);
    }

    public void popActivity(Activity activity) {
        if (activityStack != null) {
            activityStack.remove(activity);
            // Skips finish when the activity is already finishing.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public Activity getTopActivity() {
        return activityStack != null && !activityStack.isEmpty() ? activityStack.lastElement() : null;
    }

    public void finishAll(boolean exitApp) {
        if (activityStack != null) {
            int count = activityStack.size();
            // Finishes each activity by index from the bottom of the stack, then clears the list,
            // so later pops from onDestroy find nothing left to remove.
            for (int i = 0; i < count; i++) {
                if (activityStack.get(i) != null) {
                    activityStack.get(i).finish();
                }
            }
            activityStack.clear();
        }
        if (exitApp) {
            // Terminates the whole process.
            System.exit(0);
        }
    }

    public boolean hasActivity(Class<?> cls) {
        if (activityStack != null) {
            int count = activityStack.size();
            for (int i = 0; i < count; i++) {
                if (isSameActivity(activityStack.get(i), cls)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSameActivity(Activity activity, Class<?> cls) {
        // Compares fully qualified class names, so a subclass of cls does not match.
        return activity != null && cls != null && cls.getName() != null &&
                cls.getName().equals(activity.getClass().getName());
    }
}
