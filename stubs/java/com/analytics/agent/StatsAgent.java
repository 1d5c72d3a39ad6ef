// Stand-in for the analytics SDK's com.analytics.agent.StatsAgent (not served here): page
// resume/pause hooks, which record nothing here.
package com.analytics.agent;

import android.content.Context;

public class StatsAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
