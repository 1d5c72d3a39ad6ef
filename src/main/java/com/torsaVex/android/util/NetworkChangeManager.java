/*
 * Fans connectivity broadcasts out to listeners through one shared instance that getInstance
 * creates on first use. The first registerListener call for a context registers one
 * NetworkReceiver with that context for CONNECTIVITY_ACTION. Later calls with the same context
 * only add to that receiver's list. On each broadcast the receiver asks DeviceUtil for the current
 * network type and hands that value to each listener. unregisterListener drops a context's
 * receiver, so its listeners go together, never one at a time.
 */
package com.torsaVex.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes connectivity changes to listeners, one receiver per registering context.
 */
public class NetworkChangeManager {

    private static NetworkChangeManager instance;

    /**
     * Lookup goes by the Context's equals and hashCode, so unregisterListener must be given the
     * same context that registered, or the receiver stays registered.
     */
    private final Map<Context, NetworkReceiver> receivers = new HashMap<>();

    private NetworkChangeManager() {
    }

    public static synchronized NetworkChangeManager getInstance() {
        if (instance == null) {
            instance = new NetworkChangeManager();
        }
        return instance;
    }

    public synchronized void registerListener(Context context, NetworkListener listener) {
        NetworkReceiver receiver = receivers.get(context);
        if (receiver == null) {
            receiver = new NetworkReceiver();
            receivers.put(context, receiver);
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        receiver.listeners.add(listener);
    }

    /**
     * Removes every listener registered with this context.
     */
    public synchronized void unregisterListener(Context context) {
        NetworkReceiver receiver = receivers.remove(context);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    public interface NetworkListener {
        /**
         * @param networkType -1 unknown, 0 2G, 1 3G, 2 4G, 3 wifi
         */
        void onNetworkChanged(int networkType);
    }

    private static class NetworkReceiver extends BroadcastReceiver {
        private final List<NetworkListener> listeners = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            int networkType = DeviceUtil.getNetworkType(context);
            // Iterating a copy lets a listener register another listener on this context during
            // the callback without a ConcurrentModificationException.
            for (NetworkListener listener : new ArrayList<>(listeners)) {
                listener.onNetworkChanged(networkType);
            }
        }
    }
}
