/*
 * Logs the channel events a client reports, turning reason codes into text. A successful open is
 * the only event with an effect. It calls sendPendingPayloads on the service, so payloads that
 * waited for the bind are sent. A failed open, a close or a kick is only logged.
 */
package com.xiaomi.push.service;

import android.content.Context;

import lu.torrarix.foza.SleepyFox.Logger;
import lu.torrarix.foza.SleepyFox.PushConstants;

/**
 * Hears the status that a client reports: a binded channel sends what waited for it.
 */
public class ClientEventDispatcher {

    public void notifyChannelOpenResult(XMPushService service, ClientManager.ClientInfo client, boolean binded, int reason, String err) {
        Logger.info("channel " + client.chid + (binded ? " binded" : " not binded: " + PushConstants.errorCodeToString(reason) + " " + err));
        if (binded) {
            service.sendPendingPayloads();
        }
    }

    public void notifyChannelClosed(Context context, ClientManager.ClientInfo client, int reason) {
        Logger.info("channel " + client.chid + " closed: " + PushConstants.errorCodeToString(reason));
    }

    public void notifyKicked(Context context, ClientManager.ClientInfo client, String type, String reason) {
        Logger.warn("channel " + client.chid + " kicked: " + type + " " + reason);
    }
}
