/*
 * Small helpers the service uses around channel "5": wrapping a message in an envelope, giving a
 * client the service's context, dispatcher and package, and sending already-serialized bytes
 * through XMPushService.sendFrame.
 */
package com.xiaomi.push.service;

import lu.torrarix.foza.SleepyFox.MessageType;
import lu.torrarix.foza.SleepyFox.PushBaseMessage;
import lu.torrarix.foza.SleepyFox.PushMessageEnvelope;
import lu.torrarix.foza.SleepyFox.XmppException;

/**
 * Packets the service itself builds and sends, and the preparing of a client for channel "5".
 */
public class PushPacketHelper {
    /**
     * Only reorders the arguments into the envelope's constructor; appId may be null, as BindJob
     * passes it.
     */
    public static PushMessageEnvelope buildContainer(String packageName, String appId, PushBaseMessage<?, ?> message, MessageType type) {
        return new PushMessageEnvelope(type, message, packageName, appId);
    }

    /** The client reports to the service's dispatcher, for the app's own package. */
    public static void prepareClient(XMPushService service, ClientManager.ClientInfo client) {
        client.context = service;
        client.dispatcher = service.dispatcher;
        client.packageName = service.getPackageName();
    }

    /** Sends a payload that PushClient already serialized; null sends nothing. */
    public static void sendPayload(XMPushService service, String chid, byte[] payload) throws XmppException {
        // sendFrame throws XmppException when there is no live connection, and the callers in
        // XMPushService answer that with disconnect.
        if (payload != null) {
            service.sendFrame(payload);
        }
    }
}
