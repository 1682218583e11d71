package com.xiaomi.push.server;

import com.xiaomi.mipush.sdk.PushMessage;
import com.xiaomi.push.service.PacketSender;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import lu.torrarix.foza.SleepyFox.CommandRequest;
import lu.torrarix.foza.SleepyFox.CommandType;
import lu.torrarix.foza.SleepyFox.MessageCode;
import lu.torrarix.foza.SleepyFox.MessageSerializer;
import lu.torrarix.foza.SleepyFox.MessageType;
import lu.torrarix.foza.SleepyFox.PushBaseMessage;
import lu.torrarix.foza.SleepyFox.PushMessageEnvelope;
import lu.torrarix.foza.SleepyFox.PushRequest;
import lu.torrarix.foza.SleepyFox.RegisterMessage;
import lu.torrarix.foza.SleepyFox.SubscribeMessage;
import lu.torrarix.foza.SleepyFox.TinyData;
import lu.torrarix.foza.SleepyFox.UnregisterMessage;
import lu.torrarix.foza.SleepyFox.UnsubscribeMessage;

/**
 * A small working stand-in for the push server, which can't be had here: a TCP server on loopback
 * for the tests and the example, speaking the project's packet format (PacketSender). It issues push
 * accounts, binds connections, registers apps and keeps per reg id the aliases, accounts, topics,
 * accept time and push state, answers each request, keeps what the device sends (acks, reports, tiny
 * data), and relays the messages an app's back end hands it, keeping them for an account that isn't
 * bound. All state is in memory.
 */
public class PushServerStub {

    /** One app registered on one device (push account), under its reg id. */
    public static class App {
        public String regId;
        public String appId;
        public String packageName;
        public String account;
        public Set<String> aliases = new LinkedHashSet<>();
        public Set<String> accounts = new LinkedHashSet<>();
        public Set<String> topics = new LinkedHashSet<>();
        public String acceptTime;
        public boolean enabled = true;

        App copy() {
            App copy = new App();
            copy.regId = regId;
            copy.appId = appId;
            copy.packageName = packageName;
            copy.account = account;
            copy.aliases = new LinkedHashSet<>(aliases);
            copy.accounts = new LinkedHashSet<>(accounts);
            copy.topics = new LinkedHashSet<>(topics);
            copy.acceptTime = acceptTime;
            copy.enabled = enabled;
            return copy;
        }
    }

    /** One device connection; account is set once it is bound. */
    private static class Connection {
        final Socket socket;
        final DataOutputStream out;
        String account;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }
    }

    /** A pushed envelope and the account it went to, for a resend. */
    private static class Sent {
        final String account;
        final PushMessageEnvelope envelope;

        Sent(String account, PushMessageEnvelope envelope) {
            this.account = account;
            this.envelope = envelope;
        }
    }

    private final ServerSocket serverSocket;
    private final List<Connection> connections = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Connection> bound = new HashMap<>();
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final Map<String, List<PushMessageEnvelope>> kept = new HashMap<>();
    private final Map<String, List<Sent>> pushed = new HashMap<>();
    private final List<PushMessageEnvelope> received = new ArrayList<>();
    private final List<PushMessageEnvelope> acks = new ArrayList<>();
    private final List<PushRequest> reports = new ArrayList<>();
    private final List<TinyData> tinyData = new ArrayList<>();
    private int notifyCounter = 0;

    public PushServerStub(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        daemon(() -> {
            try {
                while (true) {
                    Connection connection = new Connection(serverSocket.accept());
                    synchronized (this) {
                        connections.add(connection);
                    }
                    daemon(() -> read(connection));
                }
            } catch (IOException e) {
                // the server socket is closed
            }
        });
    }

    public synchronized void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Connection connection : new ArrayList<>(connections)) drop(connection);
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "push-server-stub");
        thread.setDaemon(true);
        thread.start();
    }

    private void read(Connection connection) {
        try {
            DataInputStream in = new DataInputStream(connection.socket.getInputStream());
            while (true) {
                byte[] frame = PacketSender.readFrame(in);
                handle(connection, MessageSerializer.deserialize(frame));
            }
        } catch (IOException e) {
            drop(connection);
        }
    }

    private synchronized void handle(Connection connection, Object packet) {
        if (packet instanceof TinyData) {
            if (connection.account != null) tinyData.add((TinyData) packet);
        } else if (packet instanceof PushMessageEnvelope) {
            PushMessageEnvelope envelope = (PushMessageEnvelope) packet;
            received.add(envelope);
            if (envelope.getType() == MessageType.Account && envelope.getPayload() instanceof PushRequest) {
                account(connection, envelope, (PushRequest) envelope.getPayload());
            } else if (envelope.getType() == MessageType.Bind && envelope.getPayload() instanceof PushRequest) {
                bind(connection, envelope, (PushRequest) envelope.getPayload());
            } else if (connection.account != null) {
                handleBound(connection, envelope);
            }
        }
        notifyAll();
    }

    private void account(Connection connection, PushMessageEnvelope envelope, PushRequest request) {
        String account = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        tokens.put(account, token);
        request.setErrorCode(0);
        request.extra = new HashMap<>();
        request.extra.put("account", account);
        request.extra.put("token", token);
        answer(connection, envelope, request);
    }

    private void bind(Connection connection, PushMessageEnvelope envelope, PushRequest request) {
        String account = request.extra == null ? null : request.extra.get("account");
        String token = request.extra == null ? null : request.extra.get("token");
        if (account == null || token == null || !token.equals(tokens.get(account))) {
            fail(request, 5, "auth failed");
            answer(connection, envelope, request);
            return;
        }
        Connection old = bound.get(account);
        if (old != null && old != connection) old.account = null;
        connection.account = account;
        bound.put(account, connection);
        request.setErrorCode(0);
        answer(connection, envelope, request);
        sendKept(account);
    }

    private void handleBound(Connection connection, PushMessageEnvelope envelope) {
        Serializable payload = envelope.getPayload();
        if (envelope.getType() == MessageType.AckMessage) {
            acks.add(envelope);
        } else if (payload instanceof RegisterMessage) {
            register(connection, (RegisterMessage) payload);
            answer(connection, envelope, payload);
        } else if (payload instanceof UnregisterMessage) {
            UnregisterMessage unregister = (UnregisterMessage) payload;
            if (unregister.regId == null || apps.remove(unregister.regId) == null) {
                fail(unregister, 22022, "not registered");
            } else {
                unregister.setErrorCode(0);
            }
            answer(connection, envelope, payload);
        } else if (payload instanceof PushRequest) {
            request(connection, envelope, (PushRequest) payload);
        } else if (payload instanceof CommandRequest || payload instanceof SubscribeMessage || payload instanceof UnsubscribeMessage) {
            PushBaseMessage<?, ?> message = (PushBaseMessage<?, ?>) payload;
            App app = find(connection.account, envelope, message);
            message.setErrorCode(0);
            if (app == null) {
                fail(message, 22022, "not registered");
            } else if (payload instanceof CommandRequest) {
                command((CommandRequest) payload, app);
            } else if (payload instanceof SubscribeMessage) {
                app.topics.add(((SubscribeMessage) payload).getTopic());
            } else {
                app.topics.remove(((UnsubscribeMessage) payload).getTopic());
            }
            answer(connection, envelope, payload);
        }
    }

    private void register(Connection connection, RegisterMessage register) {
        if (empty(register.getAppId()) || empty(register.appToken)) {
            fail(register, 70000001, "invalid app");
            return;
        }
        App app = null;
        for (App each : apps.values()) {
            if (each.account.equals(connection.account) && each.appId.equals(register.getAppId())
                    && same(each.packageName, register.getPackageName())) {
                app = each;
            }
        }
        if (app == null) {
            app = new App();
            app.regId = UUID.randomUUID().toString();
            app.appId = register.getAppId();
            app.packageName = register.getPackageName();
            app.account = connection.account;
            apps.put(app.regId, app);
        }
        register.regId = app.regId;
        register.setErrorCode(0);
    }

    private void command(CommandRequest command, App app) {
        List<String> args = command.getArgs() == null ? new ArrayList<>() : command.getArgs();
        String name = command.getCommand();
        if (CommandType.COMMAND_SET_ALIAS.value.equals(name)) {
            app.aliases.addAll(args);
        } else if (CommandType.COMMAND_UNSET_ALIAS.value.equals(name)) {
            app.aliases.removeAll(args);
        } else if (CommandType.COMMAND_SET_ACCOUNT.value.equals(name)) {
            app.accounts.addAll(args);
        } else if (CommandType.COMMAND_UNSET_ACCOUNT.value.equals(name)) {
            app.accounts.removeAll(args);
        } else if (CommandType.COMMAND_SET_ACCEPT_TIME.value.equals(name)) {
            app.acceptTime = (args.size() > 0 ? args.get(0) : "") + "," + (args.size() > 1 ? args.get(1) : "");
        } else if (!CommandType.COMMAND_CHK_VDEVID.value.equals(name)) {
            fail(command, 22001, "unknown command");
        }
    }

    private void request(Connection connection, PushMessageEnvelope envelope, PushRequest request) {
        String type = request.getType();
        if (MessageCode.EnablePushMessage.value.equals(type) || MessageCode.DisablePushMessage.value.equals(type)) {
            App app = find(connection.account, envelope, request);
            if (app != null) app.enabled = MessageCode.EnablePushMessage.value.equals(type);
        } else if (MessageCode.PullOfflineMessage.value.equals(type)) {
            sendKept(connection.account);
        } else if (MessageCode.CancelPushMessageACK.value.equals(type)) {
            acks.add(envelope);
        } else {
            reports.add(request);
        }
        if (request.requireAck) {
            request.setErrorCode(0);
            answer(connection, envelope, request);
        }
    }

    /** Sends a message from an app's back end to the records of that package matching the reg id, alias or topic. */
    public synchronized String pushMessage(String packageName, String regId, String alias, String topic, boolean passThrough,
                                           String title, String description, String content) {
        PushMessage message = message(passThrough, title, description);
        message.setContent(content);
        message.setAlias(alias);
        message.setTopic(topic);
        for (App app : apps.values()) {
            if (same(app.packageName, packageName) && ((regId != null && regId.equals(app.regId))
                    || (alias != null && app.aliases.contains(alias)) || (topic != null && app.topics.contains(topic)))) {
                relay(app.account, new PushMessageEnvelope(MessageType.SendMessage, message, app.packageName, app.appId), message);
            }
        }
        return message.getMessageId();
    }

    /** Sends an already pushed message to its targets again, with the same message id. */
    public synchronized void resendMessage(String messageId) {
        List<Sent> targets = pushed.get(messageId);
        if (targets == null) return;
        for (Sent sent : new ArrayList<>(targets)) deliver(sent.account, sent.envelope);
    }

    /** Sends a message to an account for a package that has no record there. */
    public synchronized String pushToPackage(String packageName, String account, boolean passThrough, String title, String description) {
        PushMessage message = message(passThrough, title, description);
        relay(account, new PushMessageEnvelope(MessageType.SendMessage, message, packageName, null), message);
        return message.getMessageId();
    }

    /** Asks the device of that reg id to clear the notification notifyId; nothing when the reg id is unknown. */
    public synchronized void clearMessage(String packageName, String regId, int notifyId) {
        App app = apps.get(regId);
        if (app == null) return;
        PushRequest request = new PushRequest(UUID.randomUUID().toString(), false);
        request.setType(MessageCode.CancelPushMessage.value);
        request.setTarget(regId);
        request.setAppId(app.appId);
        request.setPackageName(app.packageName);
        request.extra = new HashMap<>();
        request.extra.put("notify_id", String.valueOf(notifyId));
        deliver(app.account, new PushMessageEnvelope(MessageType.Notification, request, app.packageName, app.appId));
    }

    private PushMessage message(boolean passThrough, String title, String description) {
        PushMessage message = new PushMessage();
        message.setMessageId(UUID.randomUUID().toString());
        message.setPassThrough(passThrough ? 1 : 0);
        message.setNotifyId(++notifyCounter);
        message.setTitle(title);
        message.setDescription(description);
        return message;
    }

    private void relay(String account, PushMessageEnvelope envelope, PushMessage message) {
        pushed.computeIfAbsent(message.getMessageId(), id -> new ArrayList<>()).add(new Sent(account, envelope));
        deliver(account, envelope);
    }

    /** To the account's bound connection, or kept until the account binds or pulls its offline messages. */
    private void deliver(String account, PushMessageEnvelope envelope) {
        Connection connection = account == null ? null : bound.get(account);
        if (connection == null || !send(connection, envelope)) {
            kept.computeIfAbsent(account, key -> new ArrayList<>()).add(envelope);
        }
    }

    private void sendKept(String account) {
        List<PushMessageEnvelope> waiting = kept.remove(account);
        if (waiting != null) {
            for (PushMessageEnvelope envelope : waiting) deliver(account, envelope);
        }
    }

    private void answer(Connection connection, PushMessageEnvelope request, Serializable payload) {
        send(connection, new PushMessageEnvelope(request.getType(), payload, request.getPackageName(), request.getAppId()));
    }

    private synchronized boolean send(Connection connection, PushMessageEnvelope envelope) {
        byte[] bytes = MessageSerializer.serialize(envelope);
        if (bytes == null) return false;
        try {
            PacketSender.writeFrame(connection.out, bytes);
            return true;
        } catch (IOException e) {
            drop(connection);
            return false;
        }
    }

    private synchronized void drop(Connection connection) {
        try {
            connection.socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        connections.remove(connection);
        if (connection.account != null && bound.get(connection.account) == connection) bound.remove(connection.account);
        connection.account = null;
        notifyAll();
    }

    /** The record of the connection's account for the message's app (or the envelope's, when the message has none). */
    private App find(String account, PushMessageEnvelope envelope, PushBaseMessage<?, ?> message) {
        String appId = message.getAppId() != null ? message.getAppId() : envelope.getAppId();
        String packageName = message.getPackageName() != null ? message.getPackageName() : envelope.getPackageName();
        for (App app : apps.values()) {
            if (app.account.equals(account) && app.appId.equals(appId) && same(app.packageName, packageName)) return app;
        }
        return null;
    }

    private static void fail(PushBaseMessage<?, ?> message, long code, String reason) {
        message.setErrorCode(code);
        message.setReason(reason);
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A copy of the record of that reg id, or null. */
    public synchronized App getApp(String regId) {
        App app = apps.get(regId);
        return app == null ? null : app.copy();
    }

    /** A reg id of that package, or null. */
    public synchronized String findRegId(String packageName) {
        for (App app : apps.values()) {
            if (same(app.packageName, packageName)) return app.regId;
        }
        return null;
    }

    public synchronized List<PushMessageEnvelope> getReceived() {
        return new ArrayList<>(received);
    }

    public synchronized List<PushMessageEnvelope> getAcks() {
        return new ArrayList<>(acks);
    }

    public synchronized List<PushRequest> getReports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<TinyData> getTinyData() {
        return new ArrayList<>(tinyData);
    }

    public synchronized int accountCount() {
        return tokens.size();
    }

    /** Waits until the condition holds, checking again at each packet; false when timeoutMs runs out. */
    public synchronized boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
        return true;
    }
}
