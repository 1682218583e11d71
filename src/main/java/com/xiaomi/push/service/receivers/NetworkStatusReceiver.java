/*
 * Reacts to network-change broadcasts: once the network is available it sends the registration
 * PushClient held back, then asks the given service to reconnect or, without one, starts the
 * service through PushClient. Broadcasts that arrive while offline do nothing.
 */
package com.xiaomi.push.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.push.service.XMPushService;

import lu.torrarix.foza.SleepyFox.NetworkUtils;
import lu.torrarix.foza.SleepyFox.PushClient;

/**
 * When the network comes back, the registration held for want of it is sent and the push service
 * reconnects (started through PushClient when no service is given).
 */
public class NetworkStatusReceiver extends BroadcastReceiver {
    /**
     * Set true by the constructor and never cleared in this class, so it tells whether an instance
     * was made, not whether one is registered now.
     */
    public static boolean registered = false;
    public final XMPushService service;

    public NetworkStatusReceiver(XMPushService service) {
        this.service = service;
        registered = true;
    }

    public static boolean isReceiverRegistered() {
        return registered;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returning early means a drop in the network triggers nothing; only a broadcast with the
        // network up does.
        if (!NetworkUtils.isNetworkAvailable(context)) return;
        PushClient.getInstance(context).sendPendingRegister();
        // A receiver built with a null service has no service to nudge, so it starts one instead.
        if (service != null) {
            service.reconnect(false);
        } else {
            PushClient.getInstance(context).startService();
        }
    }
}
