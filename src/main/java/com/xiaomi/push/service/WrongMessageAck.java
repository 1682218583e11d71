/*
 * A queued job that answers an incoming push message with an acknowledgement carrying an error
 * code and a reason. The ack is built from the original envelope by MessageAckHelper and sent
 * through PacketSender.
 */
package com.xiaomi.push.service;

import lu.torrarix.foza.SleepyFox.PushMessageEnvelope;
import lu.torrarix.foza.SleepyFox.Logger;
import lu.torrarix.foza.SleepyFox.XmppException;

/**
 * 给消息的来源返回一个带有错误码和原因的Ack
 */
public final class WrongMessageAck extends XMPushService.Job {
	public final XMPushService xmPushService;
	public final PushMessageEnvelope packet;
	public final String errorCode;
	public final String reason;

	public WrongMessageAck(int type, final XMPushService xmPushService, PushMessageEnvelope packet, String errorCode, String reason) {
		super(type);
		this.xmPushService = xmPushService;
		this.packet = packet;
		this.errorCode = errorCode;
		this.reason = reason;
	}

	@Override
	public String getDescription() {
		return "send wrong message ack for message.";
	}

	@Override
	public void run() {
		try {
			PushMessageEnvelope ack = MessageAckHelper.buildAckMessage(xmPushService,packet);
			// The code and reason are stored as given under the extra keys error and reason.
			ack.getExtra().put("error", this.errorCode);
			ack.getExtra().put("reason", this.reason);
			PacketSender.send(xmPushService,ack);
		} catch (XmppException e) {
			Logger.error(e);
			// A failure to build or send is logged and drops the connection with code 10 rather
			// than retrying.
			xmPushService.disconnect(10,e);
		}
	}
}
