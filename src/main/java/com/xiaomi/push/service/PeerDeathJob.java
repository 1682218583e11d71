/*
 * Removes the client of a dead peer unless a messenger was set again before the job ran. It looks
 * up the client through the recipient and checks its messenger when it runs, not when it was
 * queued. A client that got a messenger back in the meantime is left alone. Otherwise it is
 * removed from ClientManager by chid and client key.
 */
package com.xiaomi.push.service;

import lu.torrarix.foza.SleepyFox.Logger;

/**
 * Queued 60 s after a peer died: a client whose peer never came back is removed.
 */
public class PeerDeathJob extends XMPushService.Job {
    public final ClientManager.ClientInfo.PeerDeathRecipient recipient;

    public PeerDeathJob(ClientManager.ClientInfo.PeerDeathRecipient recipient, int type) {
        super(type);
        this.recipient = recipient;
    }

    @Override
    public String getDescription() {
        return "remove the client of a dead peer";
    }

    @Override
    public void run() {
        ClientManager.ClientInfo client = recipient.client;
        if (client.messenger == null) {
            Logger.debug("remove client of dead peer, chid = " + client.chid);
            ClientManager.getInstance().removeClient(client.chid, client.clientKey);
        }
    }
}
