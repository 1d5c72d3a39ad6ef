/*
 * Push backend contract: initialize with a context, then bind an alias.
 */
package com.talreren.push;

import android.content.Context;

public interface PushClient {
  void init(Context context);

  void bindAlias(Context context, String alias);
}
