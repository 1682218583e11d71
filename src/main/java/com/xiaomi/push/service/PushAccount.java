/*
 * Holds the account id and token that the service binds its own channel with, and turns them into
 * a client for channel "5".
 */
package com.xiaomi.push.service;

/**
 * The device's account with the push server: the id its channels bind with, and its token.
 */
public class PushAccount {
    public final String account;
    public final String token;

    public PushAccount(String account, String token) {
        this.account = account;
        this.token = token;
    }

    /**
     * Sets only chid, clientKey and token; context, dispatcher and package are left for
     * PushPacketHelper.prepareClient to fill in.
     */
    public ClientManager.ClientInfo createClientInfo(XMPushService service) {
        ClientManager.ClientInfo client = new ClientManager.ClientInfo(service);
        client.chid = XMPushService.OWN_CHANNEL;
        client.clientKey = account;
        client.token = token;
        return client;
    }
}
