package com.xiaomi.push.service;

import lu.torrarix.foza.SleepyFox.ActionType;
import lu.torrarix.foza.SleepyFox.ClearMessageRequest;
import lu.torrarix.foza.SleepyFox.Logger;
import lu.torrarix.foza.SleepyFox.NotificationAction;
import lu.torrarix.foza.SleepyFox.NotificationType;
import lu.torrarix.foza.SleepyFox.PushContainer;
import lu.torrarix.foza.SleepyFox.PushException;

/**
 * Acknowledges a clear-message request. The ack body copies ids from the request, while the
 * envelope uses the connection's package and appId.
 */
public final class AckJob extends XMPushService.Job {
	public final ClearMessageRequest packet;
	public final PushContainer connection;
	public final XMPushService service;

	public AckJob(int delay, ClearMessageRequest msg, PushContainer conn, XMPushService svc) {
		super(delay);
		this.packet = msg;
		this.connection = conn;
		this.service = svc;
	}

	@Override
	public String getDescription() {
		return "send ack message for clear push message.";
	}

	@Override
	public void run() {
		try {
			NotificationAction ack = new NotificationAction();
			ack.setType(NotificationType.CancelPushMessageACK.value);
			ack.setId(this.packet.getId());
			ack.setTarget(this.packet.getTarget());
			ack.setAppId(this.packet.getAppId());
			ack.setPackageName(this.packet.getPackageName());
			ack.setErrorCode(0L);
			ack.setReason("success clear push message.");
			PushContainer pkt = PushPacketHelper.buildContainer(this.connection.getPackageName(), this.connection.getAppId(), ack, ActionType.Notification);
			PushPacketHelper.sendContainer(this.service, pkt);
		} catch (PushException e) {
			Logger.error("clear push message. " + e);
			// Only PushException is caught; a send failure drops the connection with reason 10.
			this.service.disconnect(10, e);
		}
	}
}
