/*
 * Runs the runtime-permission flow for one Activity. request() keeps only the permissions not yet
 * granted, and either answers at once or starts a system request under a fixed code. The callback
 * is kept until onRequestPermissionsResult arrives with that code, which then splits the result
 * into granted or denied. Only one callback is held at a time, so a second request made before the
 * answer replaces the first one's callback. release() drops both references.
 */
package com.torsaVex.android.framework.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions on behalf of one activity; the activity passes its
 * onRequestPermissionsResult here.
 */
public class PermissionHelper {

    /**
     * The host activity must pass every result here; results carrying any other code are ignored.
     */
    private static final int REQUEST_CODE = 1001;

    private Activity activity;
    private PermissionCallback callback;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Permissions already held are reported at once; otherwise the system asks for the missing ones.
     */
    public void request(PermissionCallback callback, String... permissions) {
        // After release() the helper does nothing, and the callback is not called.
        if (activity == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // onGranted receives every permission that was asked, not only the ones that were checked.
        // For example, asking for two permissions that are both already held reports both.
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onGranted(permissions);
            }
            return;
        }
        // Stored only when the system dialog is needed; a later request overwrites it, so only the
        // newest caller hears the answer.
        this.callback = callback;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Also drops answers that arrive after release() or when no request is pending.
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        // Cleared before calling out, so the callback fires at most once and a new request made
        // from inside it can store its own callback.
        PermissionCallback pending = callback;
        callback = null;
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A missing grant entry counts as denied. For example, two permissions with one result
            // marks the second one denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // An interrupted request comes back with empty arrays: a refusal, not a grant.
        if (denied.isEmpty() && permissions.length > 0) {
            pending.onGranted(permissions);
        } else {
            pending.onDenied(denied.toArray(new String[denied.size()]));
        }
    }

    public void release() {
        callback = null;
        activity = null;
    }

    public interface PermissionCallback {
        void onGranted(String... permissions);

        void onDenied(String... permissions);
    }
}
