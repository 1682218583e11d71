/*
 * A queued job that answers an incoming push message with an acknowledgement marked as obsolete.
 * The ack is built from the original envelope by MessageAckHelper and sent through PacketSender on
 * the service's connection.
 */
package com.xiaomi.push.service;

import lu.torrarix.foza.SleepyFox.PushMessageEnvelope;
import lu.torrarix.foza.SleepyFox.Logger;
import lu.torrarix.foza.SleepyFox.XmppException;

/**
 * 给消息的来源返回一个标记为“已过时”的Ack
 */
public final class ObsoletedMessageAck extends XMPushService.Job {
	public final XMPushService xmPushService;
	public final PushMessageEnvelope packet;

	public ObsoletedMessageAck(int type,  final XMPushService xmPushService, PushMessageEnvelope packet) {
		super(type);
		this.xmPushService = xmPushService;
		this.packet = packet;
	}

	@Override
	public String getDescription() {
		return "send ack message for obsleted message.";
	}

	@Override
	public void run() {
		try {
			PushMessageEnvelope ack = MessageAckHelper.buildAckMessage(xmPushService,packet);
			// The flag is the string "1" under the extra key message_obsleted, spelled as written
			// here.
			ack.getExtra().put("message_obsleted", "1");
			PacketSender.send(xmPushService,ack);
		} catch (XmppException e) {
			Logger.error(e);
			// If building or sending throws XmppException, the error is logged and the service
			// disconnects with code 10, passing the exception along.
			xmPushService.disconnect(10,e);
		}
	}
}
