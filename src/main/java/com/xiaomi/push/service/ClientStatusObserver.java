/*
 * Reacts only to binding turning into unbind, a failed bind. It schedules a new BindJob for the
 * same client on its service after getReconnectDelay milliseconds. Any other transition, including
 * unbind after a successful bind, is ignored.
 */
package com.xiaomi.push.service;

import lu.torrarix.foza.SleepyFox.Logger;

/**
 * Binds a client again, after its reconnect delay, when a bind failed.
 */
public class ClientStatusObserver implements ClientManager.ClientInfo.StatusCallback {
    public final ClientManager.ClientInfo client;

    public ClientStatusObserver(ClientManager.ClientInfo client) {
        this.client = client;
    }

    @Override
    public void onStatusChanged(ClientManager.ClientStatus old, ClientManager.ClientStatus now, int reason) {
        if (old == ClientManager.ClientStatus.binding && now == ClientManager.ClientStatus.unbind) {
            long delay = client.getReconnectDelay();
            Logger.info("bind failed, bind " + client.chid + " again in " + delay + "ms");
            client.service.executeJobDelayed(client.service.new BindJob(client), delay);
        }
    }
}
