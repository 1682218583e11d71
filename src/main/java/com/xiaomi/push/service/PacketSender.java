/*
 * Frames the objects sent over the push server connection. send serializes an envelope and hands
 * the bytes to the service's sendFrame. writeFrame and readFrame write and read the
 * length-prefixed frames on the stream itself.
 */
package com.xiaomi.push.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import lu.torrarix.foza.SleepyFox.MessageSerializer;
import lu.torrarix.foza.SleepyFox.PushMessageEnvelope;
import lu.torrarix.foza.SleepyFox.XmppException;

/**
 * The packet format of the connection to the push server: each packet is a 4-byte big-endian length
 * followed by that many bytes of a serialized object (a PushMessageEnvelope, or TinyData).
 */
public class PacketSender {

    public static void send(XMPushService service, PushMessageEnvelope envelope) throws XmppException {
        byte[] bytes = MessageSerializer.serialize(envelope);
        // A failed serialization becomes an XmppException, so nothing partial is sent.
        if (bytes == null) {
            throw new XmppException("the packet can't be serialized");
        }
        service.sendFrame(bytes);
    }

    public static void writeFrame(DataOutputStream out, byte[] bytes) throws IOException {
        // Locking the stream keeps one frame's length and body together when two threads write at
        // once.
        synchronized (out) {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    public static byte[] readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Checked before allocating: anything negative or above 1 << 20, that is 1,048,576 bytes,
        // is rejected, so a length of 2,000,000 throws.
        if (length < 0 || length > 1 << 20) {
            throw new IOException("bad packet length " + length);
        }
        byte[] bytes = new byte[length];
        // Blocks until the whole body has arrived, or throws if the stream ends first.
        in.readFully(bytes);
        return bytes;
    }
}
