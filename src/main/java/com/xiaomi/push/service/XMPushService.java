/*
 * Runs the app's push connection. Intents from PushClient arrive as startService calls or as
 * what-17 messages on the main looper, and each becomes a Job posted to one HandlerThread, so the
 * jobs here touch connection, client and pending-payload state from a single thread. A ConnectJob
 * opens the socket and starts a reader thread that turns each frame into a packet Job. Bind
 * answers move clients to binded, which lets waiting payloads go out; pushed messages are
 * deduplicated, delivered or shown, and acked. Every send failure goes through disconnect, which
 * closes everything and asks ReconnectManager to try again.
 */
package com.xiaomi.push.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.PushMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lu.torrarix.foza.SleepyFox.ConnectionRecovery;
import lu.torrarix.foza.SleepyFox.Logger;
import lu.torrarix.foza.SleepyFox.MessageCode;
import lu.torrarix.foza.SleepyFox.MessageSerializer;
import lu.torrarix.foza.SleepyFox.MessageType;
import lu.torrarix.foza.SleepyFox.NetworkUtils;
import lu.torrarix.foza.SleepyFox.PushConfig;
import lu.torrarix.foza.SleepyFox.PushConstants;
import lu.torrarix.foza.SleepyFox.PushMessageEnvelope;
import lu.torrarix.foza.SleepyFox.PushRequest;
import lu.torrarix.foza.SleepyFox.StringHelper;
import lu.torrarix.foza.SleepyFox.XmppException;

/**
 * The push service inside the app. It takes PushClient's intents (started, or over the
 * serviceMessenger as what 17), keeps one connection to the push server, binds the app's channel
 * "5" and sends the payloads on it. What the server sends back is handed to the app's
 * PushMessageHandler, shown as a notification, or acked. Its work runs as Jobs on its own thread.
 */
public class XMPushService extends Service {
    /** The setting that points the service at the push server: "host" and "port". */
    public static final String SERVER_SETTINGS = "mipush_server";
    /**
     * The single channel id the service binds for the app; processIntent, ensureChannel and
     * isChannelBinded all key on it.
     */
    public static final String OWN_CHANNEL = "5";

    public HandlerThread jobThread;
    /**
     * Every Job runs here in the order it was posted; the Message's what is the Job's type, which
     * is what removeJobs and hasJob match on.
     */
    public Handler jobHandler;
    /**
     * Hands intents from bound callers to handleIntent on the main thread, which only re-posts
     * them to jobHandler.
     */
    public Messenger serviceMessenger;
    public ReconnectManager reconnectManager;
    public final ClientEventDispatcher dispatcher = new ClientEventDispatcher();
    /**
     * Replaced by ConnectJob and nulled by closeConnection; the reader's lost-connection job
     * compares against it, so a stale reader can't tear down a newer connection.
     */
    public Socket socket;
    /**
     * Set and cleared together with socket; sendFrame treats null as not connected.
     */
    public DataOutputStream out;
    /** Payloads kept until the channel is binded: register messages and cached messages. */
    public final List<byte[]> pendingPayloads = new ArrayList<>();
    /**
     * Message ids already handled; processPushMessage acks a repeat as obsolete instead of showing
     * it twice. It lives in memory, so it starts empty each time the service is created.
     */
    public final Set<String> receivedMessageIds = new HashSet<>();

    /** A piece of the service's work; its type lets the queue find and drop jobs of a kind. */
    public abstract static class Job implements Runnable {
        /**
         * Used as the Handler message's what: 1 connect, 2 intent, 3 packet or lost connection, 12
         * bind.
         */
        public final int type;

        public Job(int type) {
            this.type = type;
        }

        /**
         * Logged by jobHandler just before the job runs.
         */
        public abstract String getDescription();
    }

    /** Connects to the push server, then binds every client. */
    public class ConnectJob extends Job {
        public ConnectJob() {
            super(1);
        }

        @Override
        public String getDescription() {
            return "do reconnect";
        }

        @Override
        public void run() {
            // A second ConnectJob on a live socket does nothing, so repeated reconnect requests
            // cost nothing once connected.
            if (isConnected()) return;
            try {
                Socket newSocket = new Socket();
                // Blocks the job thread for up to 10 s, and every other job waits behind it.
                newSocket.connect(ConnectionRecovery.getAddress(XMPushService.this), 10000);
                // socket is set before the reader starts, so the reader's check socket ==
                // readSocket matches this connection.
                socket = newSocket;
                out = new DataOutputStream(newSocket.getOutputStream());
                startReader(newSocket);
            } catch (IOException e) {
                Logger.warn("connect failed: " + e);
                closeConnection();
                reconnect(false);
                return;
            }
            // Only clients still unbind get a BindJob; binding or binded ones are left alone. The
            // BindJobs are posted, so they run after this job finishes.
            reconnectManager.onConnected();
            for (ClientManager.ClientInfo client : ClientManager.getInstance().getAllClients()) {
                if (client.status == ClientManager.ClientStatus.unbind) executeJob(new BindJob(client));
            }
        }
    }

    /** Asks the server to bind a client's channel with its account and token. */
    public class BindJob extends Job {
        public final ClientManager.ClientInfo client;

        public BindJob(ClientManager.ClientInfo client) {
            super(12);
            this.client = client;
        }

        @Override
        public String getDescription() {
            return "bind the client. " + client.chid;
        }

        @Override
        public void run() {
            // Skips when the socket dropped or the client left unbind, so a BindJob posted twice
            // sends one bind.
            if (!isConnected() || client.status != ClientManager.ClientStatus.unbind) return;
            // Marking the client binding first stops ConnectJob and a second BindJob from sending
            // another bind while the answer is pending; processPacket later moves it to binded or
            // back to unbind.
            client.onStatusChanged(ClientManager.ClientStatus.binding, 1, 0, null, null);
            // The bind id is random; the answer is matched to clients by its chid extra, not by
            // this id.
            PushRequest bind = new PushRequest(StringHelper.randomString(8), false);
            bind.extra = new java.util.HashMap<>();
            bind.extra.put("chid", client.chid);
            bind.extra.put("account", client.clientKey);
            bind.extra.put("token", client.token);
            try {
                PacketSender.send(XMPushService.this, PushPacketHelper.buildContainer(getPackageName(), null, bind, MessageType.Bind));
            } catch (XmppException e) {
                disconnect(10, e);
            }
        }
    }

    /** The peer side of a client; it names the client that a peer's messages belong to. */
    public static class PeerHandler {
        public final ClientManager.ClientInfo client;

        public PeerHandler(ClientManager.ClientInfo client) {
            this.client = client;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One background thread runs all Jobs one at a time; onDestroy quits it.
        jobThread = new HandlerThread("push-service-jobs");
        jobThread.start();
        jobHandler = new Handler(jobThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj holds the Job because executeJobDelayed posts it with
                // obtainMessage(type, job).
                Job job = (Job) msg.obj;
                Logger.debug("run job " + job.getDescription());
                job.run();
            }
        };
        serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only what 17 carrying an Intent is handled; any other message is ignored.
                if (msg.what == 17 && msg.obj instanceof Intent) handleIntent((Intent) msg.obj);
            }
        });
        reconnectManager = new ReconnectManager(this);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel("mipush", "Push", NotificationManager.IMPORTANCE_DEFAULT));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, which
        // handleIntent drops.
        handleIntent(intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound callers reach the service only through serviceMessenger.
        return serviceMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Closing the socket makes the reader thread's blocked read fail, which ends that thread.
        closeConnection();
        // quit discards the Jobs still queued, including acks not yet sent.
        jobThread.quit();
        super.onDestroy();
    }

    /**
     * Runs on whichever thread delivered the intent and only queues, so the work happens in order
     * on the job thread.
     */
    public void handleIntent(final Intent intent) {
        if (intent == null) return;
        executeJob(new Job(2) {
            @Override
            public String getDescription() {
                return "handle intent " + intent.getAction();
            }

            @Override
            public void run() {
                processIntent(intent);
            }
        });
    }

    public void processIntent(Intent intent) {
        String action = intent.getAction();
        // payload and pkg may be null; the branches below cope with that.
        byte[] payload = intent.getByteArrayExtra("mipush_payload");
        String pkg = intent.getStringExtra("mipush_app_package");
        if ("com.xiaomi.mipush.REGISTER_APP".equals(action)) {
            // Before the bind, the register payload is held in pendingPayloads and the job gets
            // null, so the job is never handed bytes that can't be sent yet.
            if (!isChannelBinded()) {
                pendingPayloads.add(payload);
                payload = null;
            }
            executeJob(new RegisterAppJob(this, OWN_CHANNEL, intent.getStringExtra("mipush_app_id"), null, payload));
        } else if ("com.xiaomi.mipush.SEND_MESSAGE".equals(action) || "com.xiaomi.mipush.UNREGISTER_APP".equals(action)
                || "com.xiaomi.mipush.SEND_TINYDATA".equals(action) || "com.xiaomi.mipush.ENABLE_PUSH_MESSAGE".equals(action)
                || "com.xiaomi.mipush.DISABLE_PUSH_MESSAGE".equals(action)) {
            // These actions carry a ready payload; MESSAGE_CACHE decides whether it waits for the
            // bind or is dropped when the channel isn't binded.
            sendPayload(payload, intent.getBooleanExtra("com.xiaomi.mipush.MESSAGE_CACHE", false));
        } else if ("com.xiaomi.mipush.CLEAR_NOTIFICATION".equals(action)) {
            // A missing id extra gives 0, which cancels only notification id 0 unless a tag is
            // given.
            clearNotifications(intent.getIntExtra(PushConstants.EXTRA_NOTIFY_ID, 0), intent.getStringExtra(PushConstants.EXTRA_NOTIFY_TAG));
        } else if ("com.xiaomi.mipush.SET_NOTIFICATION_TYPE".equals(action)) {
            setNotificationType(intent);
        } else if ("com.xiaomi.mipush.DISABLE_PUSH".equals(action)) {
            // Without a package extra, the channels of the service's own package are removed.
            for (String chid : ClientManager.getInstance().getChidsOf(pkg == null ? getPackageName() : pkg)) {
                ClientManager.getInstance().removeClients(chid);
            }
            // Waiting payloads are dropped too, and the socket closes only once no client of any
            // package remains.
            pendingPayloads.clear();
            if (ClientManager.getInstance().clientCount() == 0) closeConnection();
        } else if ("com.xiaomi.mipush.thirdparty".equals(action)) {
            // Only logged; nothing changes.
            Logger.info("third party level " + intent.getIntExtra("com.xiaomi.mipush.thirdparty_LEVEL", 0)
                    + ": " + intent.getStringExtra("com.xiaomi.mipush.thirdparty_DESC"));
        } else if (!isChannelBinded()) {
            ensureChannel();
        }
    }

    /** Sends on the binded channel; otherwise keeps the payload when asked and opens the channel. */
    public void sendPayload(byte[] payload, boolean keep) {
        // Binded: sent at once; a failure disconnects with reason 10 and returns, so the payload
        // is not queued even when keep is true.
        if (isChannelBinded()) {
            try {
                PushPacketHelper.sendPayload(this, OWN_CHANNEL, payload);
            } catch (XmppException e) {
                disconnect(10, e);
            }
            return;
        }
        // A null payload is never queued, and ensureChannel runs either way so the channel starts
        // opening.
        if (keep && payload != null) pendingPayloads.add(payload);
        ensureChannel();
    }

    /** Creates, connects and binds channel "5" once the app has its app info. */
    public void ensureChannel() {
        // Without valid app info in PushConfig nothing happens, and the queued payloads wait for a
        // later call.
        if (PushConfig.getInstance(this).isValid()) {
            // Each call posts a new RegisterAppJob; duplicates are not filtered here.
            executeJob(new RegisterAppJob(this, OWN_CHANNEL, PushConfig.getInstance(this).getAppId(), null, null));
        }
    }

    /** The channel is binded: what waited goes out. */
    public void sendPendingPayloads() {
        Iterator<byte[]> iterator = pendingPayloads.iterator();
        // isChannelBinded is checked before each payload, so a bind lost midway leaves the rest
        // queued in order.
        while (iterator.hasNext() && isChannelBinded()) {
            byte[] payload = iterator.next();
            // Removed before sending, so a failure can put it back at the head instead of leaving
            // it there twice.
            iterator.remove();
            try {
                PushPacketHelper.sendPayload(this, OWN_CHANNEL, payload);
            } catch (XmppException e) {
                // Put back at index 0 to keep its place ahead of later payloads; returning right
                // away keeps the iterator from being used after the list changed, which would
                // throw ConcurrentModificationException.
                pendingPayloads.add(0, payload);
                disconnect(10, e);
                return;
            }
        }
    }

    public boolean isChannelBinded() {
        // True when any client on channel "5" is binded; with no such client it is false.
        for (ClientManager.ClientInfo client : ClientManager.getInstance().getClients(OWN_CHANNEL)) {
            if (client.status == ClientManager.ClientStatus.binded) return true;
        }
        return false;
    }

    public void startReader(final Socket readSocket) throws IOException {
        // Runs on its own thread so blocking reads never hold up the job thread; it only parses
        // frames and posts Jobs, leaving every state change to the job thread.
        final DataInputStream in = new DataInputStream(readSocket.getInputStream());
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Loops until an IOException ends it, which includes the socket being
                        // closed by closeConnection.
                        final Object packet = MessageSerializer.deserialize(PacketSender.readFrame(in));
                        executeJob(new Job(3) {
                            @Override
                            public String getDescription() {
                                return "process packet";
                            }

                            @Override
                            public void run() {
                                processPacket(packet);
                            }
                        });
                    }
                } catch (final IOException e) {
                    executeJob(new Job(3) {
                        @Override
                        public String getDescription() {
                            return "connection lost";
                        }

                        @Override
                        public void run() {
                            // Only the reader of the current socket disconnects; after
                            // closeConnection or a reconnect, socket differs from readSocket and
                            // the old reader's failure does nothing.
                            if (socket == readSocket) disconnect(2, e);
                        }
                    });
                }
            }
        }, "push-service-reader");
        // A daemon thread, so the reader alone never keeps the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    public void processPacket(Object packet) {
        // Anything deserialize gives that isn't an envelope is logged and dropped without an ack.
        if (!(packet instanceof PushMessageEnvelope)) {
            Logger.warn("drop a packet that can't be read");
            return;
        }
        PushMessageEnvelope envelope = (PushMessageEnvelope) packet;
        if (envelope.getType() == MessageType.Bind) {
            PushRequest result = (PushRequest) envelope.getPayload();
            // The answer's chid extra picks which channel's clients change; without extras or
            // without chid, channel "5" is used.
            for (ClientManager.ClientInfo client : ClientManager.getInstance().getClients(result.extra == null ? OWN_CHANNEL : result.extra.getOrDefault("chid", OWN_CHANNEL))) {
                // Error code 0 binds every client on that channel; any other code sends them all
                // back to unbind with the server's reason.
                if (result.getErrorCode() == 0) {
                    client.onStatusChanged(ClientManager.ClientStatus.binded, 1, 0, null, null);
                } else {
                    client.onStatusChanged(ClientManager.ClientStatus.unbind, 1, (int) result.getErrorCode(), result.getReason(), "wait");
                }
            }
        } else if (envelope.getType() == MessageType.SendMessage) {
            processPushMessage(envelope);
        } else if (envelope.getPayload() instanceof PushRequest
                && MessageCode.CancelPushMessage.value.equals(((PushRequest) envelope.getPayload()).getType())) {
            // A cancel request clears the notification named by notify_id, or every notification
            // of the app when the id is missing or empty, and is then acked.
            PushRequest request = (PushRequest) envelope.getPayload();
            String notifyId = request.extra == null ? null : request.extra.get("notify_id");
            clearNotifications(TextUtils.isEmpty(notifyId) ? -1 : Integer.parseInt(notifyId), null);
            executeJob(new AckJob(4, request, envelope, this));
        } else {
            // Any other envelope goes to the app's PushMessageHandler as it came.
            deliverToApp(envelope);
        }
    }

    /** A pushed message: acked, then handed to the app or shown; the other acks say why not. */
    public void processPushMessage(PushMessageEnvelope envelope) {
        // Each path below posts exactly one ack, so the server hears about every message:
        // unreadable, target not installed, another app's, a repeat, or handled.
        if (!(envelope.getPayload() instanceof PushMessage)) {
            executeJob(new WrongMessageAck(4, this, envelope, "1", "the message can't be read"));
            return;
        }
        PushMessage message = (PushMessage) envelope.getPayload();
        String pkg = envelope.getPackageName();
        // Tested before the own-package check, so an uninstalled target gets the absent-target ack
        // rather than the wrong-app one.
        if (!isInstalled(pkg)) {
            executeJob(new AbsentTargetAckJob(4, this, envelope, pkg));
        } else if (!getPackageName().equals(pkg)) {
            executeJob(new WrongMessageAck(4, this, envelope, "2", "the message is for another app"));
        } else if (!receivedMessageIds.add(message.getMessageId())) {
            executeJob(new ObsoletedMessageAck(4, this, envelope));
        } else {
            // Pass-through 1 goes to the app without a notification; any other value is shown.
            if (message.getPassThrough() == 1) {
                deliverToApp(envelope);
            } else {
                showNotification(message);
            }
            // The ack comes after delivery or display and is posted, so it runs after this job.
            executeJob(new MessageAckJob(4, this, envelope));
        }
    }

    public boolean isInstalled(String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, which lands in
            // the catch as false; a null package is false without asking.
            return pkg != null && getPackageManager().getPackageInfo(pkg, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Results and pass-through messages go to the app's PushMessageHandler. */
    public void deliverToApp(PushMessageEnvelope envelope) {
        Intent intent = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE");
        intent.setClassName(this, "com.xiaomi.mipush.sdk.PushMessageHandler");
        // The whole envelope is re-serialized, so the handler gets its type and package along with
        // the payload.
        intent.putExtra("mipush_payload", MessageSerializer.serialize(envelope));
        // The intent names PushMessageHandler by class inside the app's own package.
        startService(intent);
    }

    public void showNotification(PushMessage message) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted on the "mipush" channel created in onCreate; auto-cancel removes it when tapped.
        Notification.Builder builder = new Notification.Builder(this, "mipush")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(message.getTitle())
                .setContentText(message.getDescription())
                .setAutoCancel(true);
        // -1 means no type was stored, so the builder keeps its defaults; a stored value goes to
        // setDefaults as it is.
        int notifyType = getSharedPreferences("mipush_notify_type", MODE_PRIVATE).getInt(getPackageName(), -1);
        if (notifyType >= 0) builder.setDefaults(notifyType);
        // The topic is the notification's tag, so that a clear by tag reaches a topic's messages.
        manager.notify(message.getTopic(), message.getNotifyId(), builder.build());
    }

    /** Cancels the app's notifications: one id, all of them for -1, or those under a tag. */
    public void clearNotifications(int notifyId, String tag) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications lists only this app's notifications, so nothing else is touched.
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            // A tag wins over the id. For example (3, null) cancels id 3, (-1, null) cancels all,
            // and (3, "news") cancels those tagged "news" whatever their id.
            if (tag != null ? tag.equals(shown.getTag()) : (notifyId == -1 || notifyId == shown.getId())) {
                manager.cancel(shown.getTag(), shown.getId());
            }
        }
    }

    /** Keeps the notify type whose checksum matches; a checksum of the package alone resets it. */
    public void setNotificationType(Intent intent) {
        String pkg = intent.getStringExtra(PushConstants.EXTRA_PACKAGE_NAME);
        String checksum = intent.getStringExtra(PushConstants.EXTRA_CHECKSUM);
        SharedPreferences prefs = getSharedPreferences("mipush_notify_type", MODE_PRIVATE);
        // With a type, it is stored only when the checksum equals StringHelper.hash(pkg + type);
        // for package "a.b" and type 2 that is hash("a.b2").
        if (intent.hasExtra(PushConstants.EXTRA_NOTIFY_TYPE)) {
            int type = intent.getIntExtra(PushConstants.EXTRA_NOTIFY_TYPE, 0);
            if (TextUtils.equals(checksum, StringHelper.hash(pkg + type))) prefs.edit().putInt(pkg, type).commit();
        } else if (TextUtils.equals(checksum, StringHelper.hash(pkg))) {
            prefs.edit().remove(pkg).commit();
        }
    }

    public void sendFrame(byte[] bytes) throws XmppException {
        // out is read once into a local, so a closeConnection between the check and the write
        // can't leave a null stream to write on.
        DataOutputStream stream = out;
        if (stream == null || !isConnected()) throw new XmppException("not connected");
        try {
            PacketSender.writeFrame(stream, bytes);
        } catch (IOException e) {
            // I/O failures come back as XmppException, which the callers in this file answer with
            // disconnect.
            throw new XmppException(e);
        }
    }

    public boolean isConnected() {
        // Reads socket once so all three checks look at the same object.
        Socket current = socket;
        return current != null && current.isConnected() && !current.isClosed();
    }

    public boolean shouldReconnect() {
        // True only when some client exists and the network is up; with zero clients there is
        // nothing to reconnect for.
        return ClientManager.getInstance().clientCount() > 0 && NetworkUtils.isNetworkAvailable(this);
    }

    public void reconnect(boolean force) {
        reconnectManager.tryReconnect(force);
    }

    /** Drops the connection, closes every client and tries again. */
    public void disconnect(int reason, Exception e) {
        Logger.warn("disconnect " + PushConstants.errorCodeToString(reason) + " " + e);
        // Closes the socket first, then every client with the reason, then asks for a non-forced
        // reconnect.
        closeConnection();
        ClientManager.getInstance().closeAll(this, reason);
        reconnect(false);
    }

    public void closeConnection() {
        try {
            // socket is nulled right after, so when the reader's failure job runs it finds a
            // different socket and does not disconnect a second time.
            if (socket != null) socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        socket = null;
        out = null;
    }

    public void executeJob(Job job) {
        executeJobDelayed(job, 0L);
    }

    public void executeJobDelayed(Job job, long delay) {
        // The job is both what and obj, so removeJob can drop that one instance and removeJobs
        // every job of its type; delay is in milliseconds.
        jobHandler.sendMessageDelayed(jobHandler.obtainMessage(job.type, job), delay);
    }

    public void removeJob(Job job) {
        // Matches the type and the very same Job object, so other Jobs of that type stay queued.
        jobHandler.removeMessages(job.type, job);
    }

    public void removeJobs(int type) {
        jobHandler.removeMessages(type);
    }

    public boolean hasJob(int type) {
        // Looks only at the queue; the job running now is no longer a queued message.
        return jobHandler.hasMessages(type);
    }
}
