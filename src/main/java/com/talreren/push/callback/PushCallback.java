/*
 * Hooks the push service calls to deliver payloads, filter by package and gate logging.
 */
package com.talreren.push.callback;

import android.content.Context;

public interface PushCallback {
  void onMessage(Context context, String message);

  boolean isPackageAllowed(Context context, String packageName);

  boolean isLogEnabled();
}
