/*
 * Queued service job that builds an acknowledgement for one pushed message and sends it over the
 * service's connection.
 */
package com.xiaomi.push.service;

import lu.torrarix.foza.SleepyFox.Logger;
import lu.torrarix.foza.SleepyFox.PushMessageEnvelope;
import lu.torrarix.foza.SleepyFox.XmppException;

public final class MessageAckJob extends XMPushService.Job {
    public final XMPushService service;
    public final PushMessageEnvelope message;

    public MessageAckJob(int type, XMPushService service, PushMessageEnvelope message) {
        super(type);
        this.service = service;
        this.message = message;
    }

    @Override
    public String getDescription() {
        return "send ack message for message.";
    }

    @Override
    public void run() {
        try {
            PushMessageEnvelope ack = MessageAckHelper.buildAckMessage(this.service, this.message);
            PacketSender.send(this.service, ack);
        } catch (XmppException e) {
            // A send failure is logged and the service is then asked to disconnect with the
            // exception as cause; run itself makes no retry.
            Logger.error(e);
            this.service.disconnect(10, e);
        }
    }
}
