package com.xiaomi.push.service;

import lu.torrarix.foza.SleepyFox.Logger;
import lu.torrarix.foza.SleepyFox.PushMessageEnvelope;
import lu.torrarix.foza.SleepyFox.XmppException;

/**
 * Acknowledges a push message and names the absent target package in the ack.
 */
public final class AbsentTargetAckJob extends XMPushService.Job {
    public final XMPushService service;
    public final PushMessageEnvelope message;
    public final String targetPackage;

    public AbsentTargetAckJob(int jobId, XMPushService service, PushMessageEnvelope message, String targetPackage) {
        super(jobId);
        this.service = service;
        this.message = message;
        this.targetPackage = targetPackage;
    }

    @Override
    public String getDescription() {
        return "send app absent ack message for message.";
    }

    @Override
    public void run() {
        try {
            PushMessageEnvelope AppPacket = MessageAckHelper.buildAckMessage(this.service, this.message);
            // Set before sending; the packet goes out as built.
            AppPacket.getExtra().put("absent_target_package", this.targetPackage);
            PacketSender.send(this.service, AppPacket);
        } catch (XmppException e) {
            Logger.error(e);
            // Only XmppException is caught; it is logged, then reported with code 10.
            this.service.disconnect(10, e);
        }
    }
}
