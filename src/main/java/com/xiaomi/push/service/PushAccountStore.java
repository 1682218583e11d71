/*
 * Reads the push account from the "mipush_account" prefs and, when a device has none, fetches one
 * from the push server over a one-off socket kept apart from the service's main connection.
 * register writes one Account request frame and reads exactly one answer frame. It checks that the
 * answer carries a successful PushRequest with extras, commits account and token to the same
 * prefs, and returns them through load. Because both sides go through load, register and load
 * always agree on what a stored account looks like.
 */
package com.xiaomi.push.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

import lu.torrarix.foza.SleepyFox.ConnectionRecovery;
import lu.torrarix.foza.SleepyFox.MessageIdGenerator;
import lu.torrarix.foza.SleepyFox.MessageSerializer;
import lu.torrarix.foza.SleepyFox.MessageType;
import lu.torrarix.foza.SleepyFox.PushMessageEnvelope;
import lu.torrarix.foza.SleepyFox.PushRequest;
import lu.torrarix.foza.SleepyFox.XmppException;

/**
 * Keeps the push account in the "mipush_account" prefs; a device without one asks the push server
 * for one on a short connection of its own.
 */
public class PushAccountStore {

    public static PushAccount load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mipush_account", Context.MODE_PRIVATE);
        String account = prefs.getString("account", null);
        String token = prefs.getString("token", null);
        // Both values must be non-empty; a half-written pair, such as an account with a null
        // token, counts as no account and gives null.
        return TextUtils.isEmpty(account) || TextUtils.isEmpty(token) ? null : new PushAccount(account, token);
    }

    /**
     * Blocks on the network for up to 10 s to connect and 10 s per read, so callers must not be on
     * the main thread; the chid extra tells the server which channel the account is for.
     */
    public static PushAccount register(XMPushService service, String chid, String appId, String appSecret) throws IOException, XmppException {
        PushRequest request = new PushRequest(MessageIdGenerator.nextId(), true);
        request.setAppId(appId);
        request.setPackageName(service.getPackageName());
        request.extra = new HashMap<>();
        request.extra.put("chid", chid);
        Object answer;
        // try-with-resources closes the socket whether the exchange succeeds or throws, so a
        // failed registration leaves no socket open.
        try (Socket socket = new Socket()) {
            socket.connect(ConnectionRecovery.getAddress(service), 10000);
            // Without this read timeout a server that never answers would hang the caller; here
            // readFrame fails with a SocketTimeoutException, an IOException, after 10 s of
            // silence.
            socket.setSoTimeout(10000);
            PacketSender.writeFrame(new DataOutputStream(socket.getOutputStream()),
                    MessageSerializer.serialize(new PushMessageEnvelope(MessageType.Account, request, service.getPackageName(), appId)));
            answer = MessageSerializer.deserialize(PacketSender.readFrame(new DataInputStream(socket.getInputStream())));
        }
        // Any other answer, whether deserialize gave another type or the envelope holds something
        // else, is treated as no account.
        if (!(answer instanceof PushMessageEnvelope) || !(((PushMessageEnvelope) answer).getPayload() instanceof PushRequest)) {
            throw new XmppException("no account in the answer");
        }
        PushRequest result = (PushRequest) ((PushMessageEnvelope) answer).getPayload();
        // A nonzero error code or missing extras means refusal, and the server's reason goes into
        // the exception message.
        if (result.getErrorCode() != 0 || result.extra == null) {
            throw new XmppException("account refused: " + result.getReason());
        }
        // commit writes synchronously, so the values are stored before load reads them back; if
        // the answer lacked account or token, load returns null rather than a partial account.
        service.getSharedPreferences("mipush_account", Context.MODE_PRIVATE).edit()
                .putString("account", result.extra.get("account")).putString("token", result.extra.get("token")).commit();
        return load(service);
    }
}
