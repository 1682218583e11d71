/*
 * Runs on the service's job queue after a linked peer process dies and detaches its messenger from
 * the client, unless the client has since been linked to a different messenger, which is left in
 * place.
 */
package com.xiaomi.push.service;

import lu.torrarix.foza.SleepyFox.Logger;

public class ClearPeerJob extends XMPushService.Job {
    public final ClientManager.ClientInfo.PeerDeathRecipient deathRecipient;

    public ClearPeerJob(ClientManager.ClientInfo.PeerDeathRecipient deathRecipient, int type) {
        super(type);
        this.deathRecipient = deathRecipient;
    }

    @Override
    public String getDescription() {
        return "clear peer job";
    }

    @Override
    public void run() {
        // only drop the messenger if it is still the one that died
        if (this.deathRecipient.messenger == this.deathRecipient.client.messenger) {
            Logger.debug("clean peer, chid = " + this.deathRecipient.client.chid);
            this.deathRecipient.client.messenger = null;
        }
    }
}
