/*
 * Takes the ack id from the envelope's payload: a PushMessage's messageId, or else a
 * PushBaseMessage's id. Any other payload leaves the ack without an id. The ack copies the
 * envelope's app id and package name and is wrapped by PushPacketHelper.buildContainer as an
 * AckMessage.
 */
package com.xiaomi.push.service;

import com.xiaomi.mipush.sdk.PushMessage;

import lu.torrarix.foza.SleepyFox.MessageType;
import lu.torrarix.foza.SleepyFox.PushBaseMessage;
import lu.torrarix.foza.SleepyFox.PushMessageEnvelope;
import lu.torrarix.foza.SleepyFox.PushRequest;

/**
 * Builds the ack of a received message: an AckMessage envelope for the same app, naming the
 * message's id. The jobs add their own fields to its extra.
 */
public class MessageAckHelper {
    public static PushMessageEnvelope buildAckMessage(XMPushService service, PushMessageEnvelope message) {
        PushRequest ack = new PushRequest();
        Object payload = message.getPayload();
        if (payload instanceof PushMessage) {
            ack.setId(((PushMessage) payload).getMessageId());
        } else if (payload instanceof PushBaseMessage) {
            ack.setId(((PushBaseMessage<?, ?>) payload).getId());
        }
        ack.setAppId(message.getAppId());
        ack.setPackageName(message.getPackageName());
        return PushPacketHelper.buildContainer(message.getPackageName(), message.getAppId(), ack, MessageType.AckMessage);
    }
}
