package com.xiaomi.push.service;

import lu.torrarix.foza.SleepyFox.Logger;

/**
 * Queued by binderDied. peerLinked is left true, so checkPeerAlive then sees a null messenger and
 * suppresses deferred notifies.
 */
public class ClearPeerJob extends XMPushService.Job {
    public final ClientManager.ClientInfo.PeerDeathRecipient clientStatusRef;

    public ClearPeerJob(ClientManager.ClientInfo.PeerDeathRecipient clientStatusRef, int i) {
        super(i);
        this.clientStatusRef = clientStatusRef;
    }

    @Override
    public String getDescription() {
        return "clear peer job";
    }

    @Override
    public void run() {
        ClientManager.ClientInfo.PeerDeathRecipient peerDeathRecipient = this.clientStatusRef;
        // only drop the messenger if it is still the one that died
        if (peerDeathRecipient.messenger == peerDeathRecipient.client.messenger) {
            Logger.debug("clean peer, chid = " + this.clientStatusRef.client.chid);
            this.clientStatusRef.client.messenger = null;
        }
    }
}
