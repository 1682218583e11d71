/*
 * Robolectric tests of XMPushService against the test server through PushTestBase. They cover
 * pushed messages and their acks, ClientManager's registry and status notifications, reconnect
 * back-off and address recovery, and RegisterAppJob. The service's job thread matters throughout.
 * Some checks idle its looper with shadowOf to run queued jobs. Others block it with holdJobs so
 * that queued jobs can be inspected before they run.
 */
package com.xiaomi.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.xiaomi.mipush.sdk.PushManager;
import com.xiaomi.mipush.sdk.PushMessage;
import com.xiaomi.mipush.sdk.PushMessageHandler;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import lu.torrarix.foza.SleepyFox.ConnectionRecovery;
import lu.torrarix.foza.SleepyFox.MessageCode;
import lu.torrarix.foza.SleepyFox.MessageFactory;
import lu.torrarix.foza.SleepyFox.MessageSerializer;
import lu.torrarix.foza.SleepyFox.MessageType;
import lu.torrarix.foza.SleepyFox.PushMessageEnvelope;
import lu.torrarix.foza.SleepyFox.PushRequest;
import lu.torrarix.foza.SleepyFox.PushTestBase;
import lu.torrarix.foza.SleepyFox.RegisterMessage;

import org.junit.Test;

/**
 * The push service receiving messages, its client registry, reconnects and the
 * registering of the app's channel.
 */
public class PushServiceTest extends PushTestBase {

    public XMPushService service() {
        // Takes the running service instance from host() by its class name.
        return (XMPushService) host().service(XMPushService.class.getName());
    }

    /** Holds the service's job thread until the returned latch is counted down. */
    public CountDownLatch holdJobs(XMPushService service) throws InterruptedException {
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch hold = new CountDownLatch(1);
        service.executeJob(new XMPushService.Job(5) {
            @Override
            public String getDescription() {
                return "hold";
            }

            @Override
            public void run() {
                running.countDown();
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // Waiting until the job really runs guarantees that later jobs queue behind it. Callers
        // must count the returned latch down, or the job thread stays blocked.
        running.await();
        return hold;
    }

    public PushMessageEnvelope lastAck() {
        List<PushMessageEnvelope> acks = server.getAcks();
        // The newest ack. Throws IndexOutOfBoundsException when no ack has arrived yet.
        return acks.get(acks.size() - 1);
    }

    @Test
    public void pushedMessagesAreHandedOnShownAndAckedAsTheCaseIs() throws Exception {
        String regId = register();
        List<PushMessage> received = new CopyOnWriteArrayList<>();
        PushMessageHandler.setLegacyCallback(new PushManager.LegacyPushCallback() {
            @Override
            public void onMessageReceived(PushMessage message) {
                received.add(message);
            }
        });
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The pass-through message goes to the legacy callback and the normal one becomes a
        // notification. Both are acked, and the first ack carries the pass-through message's id.
        String passThrough = server.pushMessage(app.getPackageName(), regId, null, null, true, "hi", "d", "payload");
        server.pushMessage(app.getPackageName(), regId, null, null, false, "note", "d", null);
        assertTrue(host.await(() -> received.size() == 1 && notifications.getActiveNotifications().length == 1 && server.getAcks().size() == 2, WAIT));
        assertEquals("payload", received.get(0).getContent());
        assertEquals(passThrough, ((PushRequest) server.getAcks().get(0).getPayload()).getId());

        // Resent, the same message is acked with message_obsleted "1" and is not handed on again.
        server.resendMessage(passThrough);
        assertTrue(host.await(() -> server.getAcks().size() == 3, WAIT));
        assertEquals("1", lastAck().getExtra().get("message_obsleted"));
        assertEquals(1, received.size());

        String account = server.getApp(regId).account;
        // A push for an uninstalled package is acked with that package named in
        // absent_target_package.
        server.pushToPackage("com.example.absent", account, true, "t", "d");
        assertTrue(host.await(() -> server.getAcks().size() == 4, WAIT));
        assertEquals("com.example.absent", lastAck().getExtra().get("absent_target_package"));

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // Once the package is installed, with no services declared, the ack carries error "2".
        server.pushToPackage("com.example.other", account, true, "t", "d");
        assertTrue(host.await(() -> server.getAcks().size() == 5, WAIT));
        assertEquals("2", lastAck().getExtra().get("error"));

        // Clearing by the shown notification's id removes it, and the ack is a
        // CancelPushMessageACK.
        server.clearMessage(app.getPackageName(), regId, notifications.getActiveNotifications()[0].getId());
        assertTrue(host.await(() -> notifications.getActiveNotifications().length == 0 && server.getAcks().size() == 6, WAIT));
        assertEquals(MessageCode.CancelPushMessageACK.value, ((PushRequest) lastAck().getPayload()).getType());
    }

    @Test
    public void clientsAreKeptByChidAndTheirStatusNotifiedOrHeldForThePeer() {
        XMPushService service = service();
        List<String> events = new CopyOnWriteArrayList<>();
        ClientManager manager = ClientManager.getInstance();
        int[] changes = {0};
        manager.addListener(() -> changes[0]++);
        ClientManager.ClientInfo client = new ClientManager.ClientInfo(service);
        client.chid = "9";
        client.clientKey = "user@res";
        client.packageName = "com.example.peer";
        client.dispatcher = new ClientEventDispatcher() {
            @Override
            public void notifyChannelOpenResult(XMPushService s, ClientManager.ClientInfo c, boolean binded, int reason, String err) {
                events.add("open " + binded);
            }

            @Override
            public void notifyChannelClosed(Context context, ClientManager.ClientInfo c, int reason) {
                events.add("closed " + reason);
            }

            @Override
            public void notifyKicked(Context context, ClientManager.ClientInfo c, String type, String reason) {
                events.add("kicked " + reason);
            }
        };
        manager.addClient(client);
        // getClient with chid 9 and the different key user@other still returns this client.
        assertSame(client, manager.getClient("9", "user@other"));
        assertEquals(List.of("9"), manager.getChidsOf("com.example.peer"));

        // binded and closed are notified from the job thread, a kick at once
        client.onStatusChanged(ClientManager.ClientStatus.binded, 1, 0, null, null);
        // Idling the job thread runs the queued open notification before closeAll queues the
        // closed one.
        shadowOf(service.jobThread.getLooper()).idle();
        manager.closeAll(service, 3);
        shadowOf(service.jobThread.getLooper()).idle();
        client.onStatusChanged(ClientManager.ClientStatus.unbind, 3, 0, "err", "kick");
        assertEquals(List.of("open true", "closed 3", "kicked err"), events);

        // With a peer messenger linked, status handling follows the rule in the next comment.
        client.linkPeer(new Messenger(new Handler(Looper.getMainLooper())));
        client.onStatusChanged(ClientManager.ClientStatus.binded, 1, 0, null, null);
        shadowOf(service.jobThread.getLooper()).idle();
        // a status notified to a linked peer holds the next one back for a second
        client.onStatusChanged(ClientManager.ClientStatus.unbind, 1, 7, null, "wait");
        // The held-back status shows up as queued job 0.
        assertTrue(service.hasJob(0));
        // Peer death, handled on the job thread, drops the messenger. With no peer linked,
        // notifyIfNeeded returns false for the same status.
        client.deathRecipient.binderDied();
        shadowOf(service.jobThread.getLooper()).idle();
        assertNull(client.messenger);
        assertFalse(ClientManager.ClientInfo.notifyIfNeeded(client, 1, 7, "wait"));
        // Running PeerDeathJob removes the client. The listener has counted two changes in all.
        new PeerDeathJob((ClientManager.ClientInfo.PeerDeathRecipient) client.deathRecipient, 0).run();
        assertEquals(0, manager.clientCount());
        assertEquals(2, changes[0]);
        // events grows by only one after the three asserted above.
        assertEquals(4, events.size());
    }

    @Test
    public void reconnectsBackOffAndRecoverTheAddress() throws Exception {
        XMPushService service = service();
        ReconnectManager reconnect = service.reconnectManager;
        // With no previous attempt, the first delay is 0.
        assertEquals(0, reconnect.nextDelay());
        // After an attempt just now, delays grow by half each step: 500, 750, then 1125 ms. The
        // fourth call already gives 300000 ms.
        reconnect.lastAttemptTime = System.currentTimeMillis();
        assertEquals(500, reconnect.nextDelay());
        assertEquals(750, reconnect.nextDelay());
        assertEquals(1125, reconnect.nextDelay());
        assertEquals(300000, reconnect.nextDelay());
        reconnect.failCount = 3;
        // failCount 3 gives a delay between 10 and 30 seconds. The two calls may differ, so each
        // must fall in range.
        assertTrue(reconnect.nextDelay() >= 10000 && reconnect.nextDelay() <= 30000);
        reconnect.failCount = 9;
        assertEquals(300000, reconnect.nextDelay());

        reconnect.failCount = 0;
        service.reconnect(false);
        // With failCount 0 and nothing connected yet, reconnect(false) queues no job 1.
        assertFalse(service.hasJob(1));
        register();
        assertTrue(service.isConnected());
        server.close();
        // Closing the server drops the connection and counts at least one failure.
        assertTrue(host.await(() -> !service.isConnected() && reconnect.failCount >= 1, WAIT));

        // the job thread is held, so that the queue of connect jobs can be read
        CountDownLatch hold = holdJobs(service);
        // Queued connect jobs are removed, so hasJob(1) reflects only the next reconnect.
        service.removeJobs(1);
        reconnect.failCount = 1;
        InetSocketAddress address = ConnectionRecovery.getAddress(app);
        // reconnect(false) counts a failure, taking failCount from 1 to 2. It queues job 1 and
        // replaces ConnectionRecovery.address with a new, equal object.
        service.reconnect(false);
        assertEquals(2, reconnect.failCount);
        assertTrue(service.hasJob(1));
        assertTrue(ConnectionRecovery.address != address && ConnectionRecovery.address.equals(address));
        // reconnect(true) while job 1 is queued leaves failCount at 2.
        service.reconnect(true);
        assertEquals(2, reconnect.failCount);
        service.removeJobs(1);
        // With the job removed, reconnect(false) takes failCount to 3 and clears the address.
        service.reconnect(false);
        assertEquals(3, reconnect.failCount);
        assertNull(ConnectionRecovery.address);
        service.removeJobs(1);
        // reconnect(true) with no queued job still counts a failure, taking failCount from 3 to 4.
        service.reconnect(true);
        assertEquals(4, reconnect.failCount);
        hold.countDown();
    }

    @Test
    public void registerAppJobGetsAnAccountBindsChannel5AndSendsThePayload() throws Exception {
        XMPushService service = service();
        RegisterMessage register = new RegisterMessage();
        register.setAppId(APP_ID);
        register.setAppToken(APP_TOKEN);
        byte[] payload = MessageSerializer.serialize(MessageFactory.buildSimpleEnvelope(app, register, MessageType.Registration));
        // The first run gets an account from the server and adds a client for chid 5 keyed by the
        // stored account. The channel binds, but the payload does not reach the server yet.
        new RegisterAppJob(service, "5", APP_ID, null, payload).run();
        assertEquals(1, server.accountCount());
        Collection<ClientManager.ClientInfo> clients = ClientManager.getInstance().getClients("5");
        assertEquals(PushAccountStore.load(service).account, clients.iterator().next().clientKey);
        assertTrue(host().await(service::isChannelBinded, WAIT));
        assertTrue(receivedOf(MessageType.Registration).isEmpty());

        // A second run reuses the same account, so the server still counts one, and now the
        // registration arrives with APP_ID.
        new RegisterAppJob(service, "5", APP_ID, null, payload).run();
        assertTrue(server.waitFor(() -> receivedOf(MessageType.Registration).size() == 1, WAIT));
        assertEquals(APP_ID, ((RegisterMessage) receivedOf(MessageType.Registration).get(0)).getAppId());
        assertEquals(1, server.accountCount());

        server.close();
        // no job of the service's own may add a client meanwhile
        CountDownLatch hold = holdJobs(service);
        ClientManager.getInstance().clearAll();
        service.getSharedPreferences("mipush_account", 0).edit().clear().commit();
        // With the server closed, clients cleared and the account preferences emptied, a run adds
        // no client for chid 5.
        new RegisterAppJob(service, "5", APP_ID, null, payload).run();
        assertTrue(ClientManager.getInstance().getClients("5").isEmpty());
        hold.countDown();
    }
}
