package com.xiaomi.push.service;

import lu.torrarix.foza.SleepyFox.Logger;
import lu.torrarix.foza.SleepyFox.MessageCode;
import lu.torrarix.foza.SleepyFox.MessageType;
import lu.torrarix.foza.SleepyFox.PushMessageEnvelope;
import lu.torrarix.foza.SleepyFox.PushRequest;
import lu.torrarix.foza.SleepyFox.XmppException;

/**
 * Acknowledges a clear-message request. The ack body copies ids from the request, while the
 * envelope uses the package and appId of the envelope the request came in.
 */
public final class AckJob extends XMPushService.Job {
	public final PushRequest packet;
	public final PushMessageEnvelope envelope;
	public final XMPushService service;

	public AckJob(int type, PushRequest msg, PushMessageEnvelope envelope, XMPushService svc) {
		super(type);
		this.packet = msg;
		this.envelope = envelope;
		this.service = svc;
	}

	@Override
	public String getDescription() {
		return "send ack message for clear push message.";
	}

	@Override
	public void run() {
		try {
			PushRequest ack = new PushRequest();
			ack.setType(MessageCode.CancelPushMessageACK.value);
			ack.setId(this.packet.getId());
			ack.setTarget(this.packet.getTarget());
			ack.setAppId(this.packet.getAppId());
			ack.setPackageName(this.packet.getPackageName());
			ack.setErrorCode(0L);
			ack.setReason("success clear push message.");
			PushMessageEnvelope pkt = PushPacketHelper.buildContainer(this.envelope.getPackageName(), this.envelope.getAppId(), ack, MessageType.Notification);
			PacketSender.send(this.service, pkt);
		} catch (XmppException e) {
			Logger.error("clear push message. " + e);
			// Only XmppException is caught; a send failure drops the connection with reason 10.
			this.service.disconnect(10, e);
		}
	}
}
