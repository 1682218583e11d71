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
 * A small working stand-in for the push server, which can't be had here: a TCP server on loopback,
 * for the tests and the example, speaking the project's packet format (PacketSender). It issues
 * push accounts, binds connections, registers apps and keeps each reg id's alias, account, topics,
 * accept time and push state, answers each request, keeps what the device reports, and relays the
 * messages that an app's back end hands it, keeping them for a device that isn't bound.
 */
public class PushServerStub {

    /** One registered app on one device. */
    public static class App {
        public String regId;
        public String appId;
        public String packageName;
        public String account;
        public final Set<String> aliases = new LinkedHashSet<>();
        public final Set<String> accounts = new LinkedHashSet<>();
        public final Set<String> topics = new LinkedHashSet<>();
        public String acceptTime;
        public boolean enabled = true;
    }

    public static class Connection {
        public final Socket socket;
        public final DataOutputStream out;
        public String account;

        public Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }
    }

    public final ServerSocket serverSocket;
    public final List<Connection> connections = new ArrayList<>();
    public final Map<String, String> accountTokens = new HashMap<>();
    public final Map<String, App> apps = new LinkedHashMap<>();
    public final Map<String, Connection> bound = new HashMap<>();
    public final Map<String, List<PushMessageEnvelope>> kept = new HashMap<>();
    public final Map<String, List<PushMessageEnvelope>> pushed = new HashMap<>();
    public final List<PushMessageEnvelope> received = new ArrayList<>();
    public final List<PushMessageEnvelope> acks = new ArrayList<>();
    public final List<PushRequest> reports = new ArrayList<>();
    public final List<TinyData> tinyData = new ArrayList<>();
    public int notifyCounter = 0;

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
                // closed
            }
        });
    }

    public synchronized void close() throws IOException {
        serverSocket.close();
        for (Connection connection : connections) connection.socket.close();
    }

    public static void daemon(Runnable work) {
        Thread thread = new Thread(work, "push-server-stub");
        thread.setDaemon(true);
        thread.start();
    }

    public void read(Connection connection) {
        try {
            DataInputStream in = new DataInputStream(connection.socket.getInputStream());
            while (true) {
                handle(connection, MessageSerializer.deserialize(PacketSender.readFrame(in)));
            }
        } catch (IOException e) {
            drop(connection);
        }
    }

    public synchronized void handle(Connection connection, Object packet) {
        if (packet instanceof TinyData && connection.account != null) {
            tinyData.add((TinyData) packet);
        } else if (packet instanceof PushMessageEnvelope) {
            PushMessageEnvelope envelope = (PushMessageEnvelope) packet;
            received.add(envelope);
            if (envelope.getType() == MessageType.Account) {
                PushRequest answer = (PushRequest) envelope.getPayload();
                String account = UUID.randomUUID().toString();
                accountTokens.put(account, UUID.randomUUID().toString());
                answer.extra = new HashMap<>();
                answer.extra.put("account", account);
                answer.extra.put("token", accountTokens.get(account));
                answer(connection, envelope, answer);
            } else if (envelope.getType() == MessageType.Bind) {
                bind(connection, envelope);
            } else if (connection.account != null) {
                handleBound(connection, envelope);
            }
        }
        notifyAll();
    }

    public void bind(Connection connection, PushMessageEnvelope envelope) {
        PushRequest request = (PushRequest) envelope.getPayload();
        String account = request.extra == null ? null : request.extra.get("account");
        if (account == null || !accountTokens.containsKey(account) || !accountTokens.get(account).equals(request.extra.get("token"))) {
            request.setErrorCode(5);
            request.setReason("auth failed");
            answer(connection, envelope, request);
            return;
        }
        connection.account = account;
        bound.put(account, connection);
        answer(connection, envelope, request);
        sendKept(account);
    }

    public void handleBound(Connection connection, PushMessageEnvelope envelope) {
        Serializable payload = envelope.getPayload();
        if (envelope.getType() == MessageType.AckMessage) {
            acks.add(envelope);
        } else if (payload instanceof RegisterMessage) {
            RegisterMessage register = (RegisterMessage) payload;
            if (empty(register.getAppId()) || empty(register.appToken)) {
                fail(register, 70000001, "invalid app");
            } else {
                App app = find(connection.account, register.getAppId(), register.getPackageName());
                if (app == null) {
                    app = new App();
                    app.regId = UUID.randomUUID().toString();
                    app.appId = register.getAppId();
                    app.packageName = register.getPackageName();
                    app.account = connection.account;
                    apps.put(app.regId, app);
                }
                register.regId = app.regId;
            }
            answer(connection, envelope, register);
        } else if (payload instanceof UnregisterMessage) {
            UnregisterMessage unregister = (UnregisterMessage) payload;
            if (apps.remove(unregister.regId) == null) fail(unregister, 22022, "not registered");
            answer(connection, envelope, unregister);
        } else if (payload instanceof PushBaseMessage) {
            PushBaseMessage<?, ?> message = (PushBaseMessage<?, ?>) payload;
            App app = find(connection.account, message.getAppId(), message.getPackageName());
            if (payload instanceof PushRequest) {
                request(connection, envelope, (PushRequest) payload, app);
                return;
            }
            if (app == null) {
                fail(message, 22022, "not registered");
            } else if (payload instanceof CommandRequest) {
                command((CommandRequest) payload, app);
            } else if (payload instanceof SubscribeMessage) {
                app.topics.add(((SubscribeMessage) payload).getTopic());
            } else if (payload instanceof UnsubscribeMessage) {
                app.topics.remove(((UnsubscribeMessage) payload).getTopic());
            }
            answer(connection, envelope, message);
        }
    }

    public void command(CommandRequest command, App app) {
        List<String> args = command.getArgs();
        String name = command.getCommand();
        if (CommandType.COMMAND_SET_ALIAS.value.equals(name)) {
            app.aliases.addAll(args);
        } else if (CommandType.COMMAND_UNSET_ALIAS.value.equals(name)) {
            app.aliases.removeAll(args);
        } else if (CommandType.COMMAND_SET_ACCOUNT.value.equals(name)) {
            app.accounts.addAll(args);
        } else if (CommandType.COMMAND_UNSET_ACCOUNT.value.equals(name)) {
            app.accounts.removeAll(args);
        } else if (CommandType.COMMAND_SET_ACCEPT_TIME.value.equals(name) && args.size() == 2) {
            app.acceptTime = args.get(0) + "," + args.get(1);
        } else if (!CommandType.COMMAND_CHK_VDEVID.value.equals(name)) {
            fail(command, 22001, "unknown command");
        }
    }

    public void request(Connection connection, PushMessageEnvelope envelope, PushRequest request, App app) {
        String type = request.getType();
        if (MessageCode.EnablePushMessage.value.equals(type) || MessageCode.DisablePushMessage.value.equals(type)) {
            if (app != null) app.enabled = MessageCode.EnablePushMessage.value.equals(type);
        } else if (MessageCode.PullOfflineMessage.value.equals(type)) {
            sendKept(connection.account);
        } else if (MessageCode.CancelPushMessageACK.value.equals(type)) {
            acks.add(envelope);
        } else {
            reports.add(request);
        }
        if (request.requireAck) answer(connection, envelope, request);
    }

    /** Sends a message from an app's back end to the apps of that package matching reg id, alias or topic. */
    public synchronized String pushMessage(String packageName, String regId, String alias, String topic, boolean passThrough,
                                           String title, String description, String content) {
        PushMessage message = message(passThrough, title, description);
        message.setContent(content);
        message.setAlias(alias);
        message.setTopic(topic);
        for (App app : apps.values()) {
            if (app.packageName.equals(packageName) && ((regId != null && regId.equals(app.regId))
                    || (alias != null && app.aliases.contains(alias)) || (topic != null && app.topics.contains(topic)))) {
                relay(app.account, new PushMessageEnvelope(MessageType.SendMessage, message, app.packageName, app.appId), message.getMessageId());
            }
        }
        return message.getMessageId();
    }

    /** Sends a message to an account for a package that has no registration there. */
    public synchronized String pushToPackage(String packageName, String account, boolean passThrough, String title, String description) {
        PushMessage message = message(passThrough, title, description);
        relay(account, new PushMessageEnvelope(MessageType.SendMessage, message, packageName, null), message.getMessageId());
        return message.getMessageId();
    }

    /** Sends an already pushed message to its targets again. */
    public synchronized void resendMessage(String messageId) {
        for (PushMessageEnvelope envelope : new ArrayList<>(pushed.getOrDefault(messageId, new ArrayList<>()))) {
            deliver(envelope.getExtra().get("account"), envelope);
        }
    }

    public synchronized void clearMessage(String packageName, String regId, int notifyId) {
        App app = apps.get(regId);
        PushRequest request = new PushRequest(UUID.randomUUID().toString(), false);
        request.setType(MessageCode.CancelPushMessage.value);
        request.setTarget(regId);
        request.setAppId(app.appId);
        request.setPackageName(packageName);
        request.extra = new HashMap<>();
        request.extra.put("notify_id", String.valueOf(notifyId));
        deliver(app.account, new PushMessageEnvelope(MessageType.Notification, request, packageName, app.appId));
    }

    public PushMessage message(boolean passThrough, String title, String description) {
        PushMessage message = new PushMessage();
        message.setMessageId(UUID.randomUUID().toString());
        message.setPassThrough(passThrough ? 1 : 0);
        message.setNotifyId(++notifyCounter);
        message.setTitle(title);
        message.setDescription(description);
        return message;
    }

    public void relay(String account, PushMessageEnvelope envelope, String messageId) {
        envelope.getExtra().put("account", account);
        pushed.computeIfAbsent(messageId, id -> new ArrayList<>()).add(envelope);
        deliver(account, envelope);
    }

    /** To the account's bound connection, or kept until it binds or pulls. */
    public void deliver(String account, PushMessageEnvelope envelope) {
        Connection connection = bound.get(account);
        if (connection == null || !send(connection, envelope)) {
            kept.computeIfAbsent(account, key -> new ArrayList<>()).add(envelope);
        }
    }

    public void sendKept(String account) {
        List<PushMessageEnvelope> waiting = kept.remove(account);
        if (waiting != null) {
            for (PushMessageEnvelope envelope : waiting) deliver(account, envelope);
        }
    }

    public void answer(Connection connection, PushMessageEnvelope request, Serializable payload) {
        send(connection, new PushMessageEnvelope(request.getType(), payload, request.getPackageName(), request.getAppId()));
    }

    public boolean send(Connection connection, PushMessageEnvelope envelope) {
        try {
            PacketSender.writeFrame(connection.out, MessageSerializer.serialize(envelope));
            return true;
        } catch (IOException e) {
            drop(connection);
            return false;
        }
    }

    public synchronized void drop(Connection connection) {
        try {
            connection.socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        if (connection.account != null && bound.get(connection.account) == connection) bound.remove(connection.account);
        notifyAll();
    }

    public App find(String account, String appId, String packageName) {
        for (App app : apps.values()) {
            if (app.account.equals(account) && app.appId.equals(appId) && app.packageName.equals(packageName)) return app;
        }
        return null;
    }

    public static void fail(PushBaseMessage<?, ?> message, long code, String reason) {
        message.setErrorCode(code);
        message.setReason(reason);
    }

    public static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    public synchronized App getApp(String regId) {
        return apps.get(regId);
    }

    public synchronized String findRegId(String packageName) {
        for (App app : apps.values()) {
            if (app.packageName.equals(packageName)) return app.regId;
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
        return accountTokens.size();
    }

    /** Waits until the condition holds, checking at each packet; false after timeoutMs. */
    public synchronized boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }
}
