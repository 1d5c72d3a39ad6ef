/*
 * Asks for storage or location permission through PermissionHelper, each public method passing its
 * reason string and a pair of permissions to request. When the platform says a rationale should be
 * shown, request puts an explanation dialog in front of the system request. The callback then
 * hears from helper.request, or gets onDenied directly when the user cancels the dialog.
 */
package com.torsaVex.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.torsaVex.android.R;
import com.torsaVex.android.framework.permission.PermissionHelper;
import com.torsaVex.android.framework.permission.PermissionHelper.PermissionCallback;

/**
 * Permission requests that tell the user why the permission is needed once it has been refused.
 */
public class PermissionDialogs {

    public static void requestStoragePermission(PermissionHelper helper, PermissionCallback callback) {
        request(helper, callback, R.string.permission_storage_reason,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void requestLocationPermission(PermissionHelper helper, PermissionCallback callback) {
        request(helper, callback, R.string.permission_location_reason,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * When the user refused before, the reason is shown first and the request follows its
     * confirmation; cancelling counts as denied.
     */
    private static void request(final PermissionHelper helper, final PermissionCallback callback,
                                int reasonId, final String... permissions) {
        Activity activity = helper.getActivity();
        // Without an activity there is nowhere to show a dialog or ask from, so the call returns
        // and the callback is not invoked at all.
        if (activity == null) {
            return;
        }
        boolean refusedBefore = false;
        // One permission needing a rationale is enough to show the dialog. For example, when only
        // READ_EXTERNAL_STORAGE was refused, a storage request still shows the explanation.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                refusedBefore = true;
            }
        }
        if (!refusedBefore) {
            helper.request(callback, permissions);
            return;
        }
        // The dialog is not cancelable, so back or an outside tap cannot dismiss it; the outcome
        // comes only from one of its two buttons.
        new AlertDialog.Builder(activity)
                .setMessage(reasonId)
                .setCancelable(false)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        helper.request(callback, permissions);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onDenied(permissions);
                        }
                    }
                })
                .show();
    }
}
