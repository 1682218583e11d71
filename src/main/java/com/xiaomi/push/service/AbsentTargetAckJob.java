/*
 * Queued service job that acknowledges one pushed message for a target package: run builds the ack
 * from the service and the original message, adds the package name to the ack's extras, and sends
 * it.
 */
package com.xiaomi.push.service;

import lu.torrarix.foza.SleepyFox.Logger;
import lu.torrarix.foza.SleepyFox.PushMessageEnvelope;
import lu.torrarix.foza.SleepyFox.XmppException;

public final class AbsentTargetAckJob extends XMPushService.Job {
    public final XMPushService service;
    public final PushMessageEnvelope message;
    public final String targetPackage;

    public AbsentTargetAckJob(int type, XMPushService service, PushMessageEnvelope message, String targetPackage) {
        super(type);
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
            PushMessageEnvelope ack = MessageAckHelper.buildAckMessage(this.service, this.message);
            // The package name travels in the ack's extra map under this key; otherwise the ack is
            // built the same way MessageAckJob builds it.
            ack.getExtra().put("absent_target_package", this.targetPackage);
            PacketSender.send(this.service, ack);
        } catch (XmppException e) {
            Logger.error(e);
            this.service.disconnect(10, e);
        }
    }
}
