/*
 * Robolectric tests drive the public PushManager API through PushTestBase's app, server and host.
 * A call queues work, drainExecutor runs it, and await polls a condition until it holds or WAIT
 * passes. Most tests call register() first, then check the server's per-app record, PushManager's
 * local copy, and the commands list, whose entries carry a command name and its arguments. Tests
 * that have not registered call host() before awaiting; the others use the host field. receivedOf
 * counts what the server got, by message type.
 */
package com.xiaomi.mipush.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;

import com.xiaomi.push.server.PushServerStub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import lu.torrarix.foza.SleepyFox.JobExecutor;
import lu.torrarix.foza.SleepyFox.MessageCode;
import lu.torrarix.foza.SleepyFox.MessageType;
import lu.torrarix.foza.SleepyFox.PushChannelConfig;
import lu.torrarix.foza.SleepyFox.PushRequest;
import lu.torrarix.foza.SleepyFox.PushStatusManager;
import lu.torrarix.foza.SleepyFox.PushTestBase;
import lu.torrarix.foza.SleepyFox.RegisterMessage;
import lu.torrarix.foza.SleepyFox.RegisterReason;
import lu.torrarix.foza.SleepyFox.SyncAction;
import lu.torrarix.foza.SleepyFox.SyncPolicy;
import lu.torrarix.foza.SleepyFox.TinyData;

import org.junit.Test;

/**
 * The client API as an app calls PushManager, through the push service and the
 * push server stand-in and back.
 */
public class PushManagerTest extends PushTestBase {

    @Test
    public void registerBringsBackTheServersRegIdAndRepeatsAreAnsweredLocally() throws Exception {
        AtomicReference<PushManager.PayloadResult> result = new AtomicReference<>();
        // Registers with meta info "extra". The callback fills result once the server's answer
        // comes back.
        PushManager.registerWithExtra(app, APP_ID, APP_TOKEN, "extra", result::set);
        drainExecutor();
        assertTrue(host().await(() -> result.get() != null, WAIT));
        String regId = server.findRegId(app.getPackageName());
        assertEquals(regId, result.get().getRegId());
        assertEquals(regId, PushManager.getRegIdOrNull(app));
        assertEquals(APP_TOKEN, PushManager.getAppTokenOrNull(app));
        // The first command delivered to the app carries the reg id as its only argument.
        assertEquals(List.of(regId), commands.get(0).getCommandArguments());
        assertEquals("extra", ((RegisterMessage) receivedOf(MessageType.Registration).get(0)).metaInfo);

        // Repeating right away with the same id and token must not reach the server. deliver()
        // flushes anything pending before the count is checked.
        PushManager.registerWithDefaults(app, APP_ID, APP_TOKEN);
        drainExecutor();
        host.deliver();
        assertEquals(1, receivedOf(MessageType.Registration).size());

        // Backdating last_reg_request by six seconds makes the next call answer the app again. The
        // app gets a second command with the same reg id, while the server still counts one
        // registration.
        app.getSharedPreferences(PushManager.PREFS_NAME, 0).edit().putLong("last_reg_request", System.currentTimeMillis() - 6000).commit();
        PushManager.registerWithDefaults(app, APP_ID, APP_TOKEN);
        drainExecutor();
        assertTrue(host.await(() -> commands.size() == 2, WAIT));
        assertEquals(List.of(regId), commands.get(1).getCommandArguments());
        assertEquals(1, receivedOf(MessageType.Registration).size());
    }

    @Test
    public void registerWithLegacyCallbackReportsThroughIt() throws Exception {
        List<String> regIds = new ArrayList<>();
        // The static appContext is set by hand before the legacy path runs.
        PushManager.appContext = app;
        PushManager.registerWithLegacyCallback(app, APP_ID, APP_TOKEN, new PushManager.LegacyPushCallback() {
            @Override
            public void onRegisterResult(long resultCode, String reason, String regId) {
                regIds.add(regId);
            }
        });
        assertTrue(host().await(() -> !regIds.isEmpty(), WAIT));
        assertEquals(server.findRegId(app.getPackageName()), regIds.get(0));
        // A result delivered through the legacy callback adds nothing to commands.
        assertTrue(commands.isEmpty());
    }

    @Test
    public void reRegisterSendsTheReasonAndKeepsTheAppsRegId() throws Exception {
        String regId = register();
        PushManager.reRegisterWithReason(app, RegisterReason.RegIdExpired);
        // Waits for both a second registration at the server and a local reg id.
        assertTrue(host.await(() -> receivedOf(MessageType.Registration).size() == 2 && PushManager.getRegIdOrNull(app) != null, WAIT));
        assertEquals(RegisterReason.RegIdExpired, ((RegisterMessage) receivedOf(MessageType.Registration).get(1)).registerReason);
        // The reg id the app holds is unchanged by re-registering with a reason.
        assertEquals(regId, PushManager.getRegIdOrNull(app));
    }

    @Test
    public void unregisterRemovesTheRegistrationOnTheServer() throws Exception {
        String regId = register();
        AtomicReference<PushManager.PayloadResult> result = new AtomicReference<>();
        PushManager.unregisterWithResult(app, result::set);
        // Checked straight after the call: the result arrives synchronously with code 0, and the
        // local reg id is already gone before the server acts.
        assertEquals(0L, result.get().getResultCode());
        assertNull(PushManager.getRegIdOrNull(app));
        assertTrue(host.await(() -> server.getApp(regId) == null && commands.size() == 2, WAIT));
        assertEquals(PushManager.UNREGISTER_CMD, commands.get(1).getCommand());
    }

    @Test
    public void aliasIsSetOnTheServerAnsweredLocallyThenUnset() throws Exception {
        String regId = register();
        PushManager.setAlias(app, "bob", "cat");
        assertTrue(host.await(() -> server.getApp(regId).aliases.contains("bob") && commands.size() == 2, WAIT));
        assertEquals(List.of("bob"), PushManager.getAllAliases(app));
        // Setting the same alias again sends no second command to the server, yet the app still
        // gets a third command result, SET_ALIAS_CMD.
        PushManager.setAlias(app, "bob", "cat");
        // This await's outcome is not asserted; the following lines check the state.
        host.await(() -> commands.size() == 3, WAIT);
        assertEquals(1, receivedOf(MessageType.Command).size());
        assertEquals(PushManager.SET_ALIAS_CMD, commands.get(2).getCommand());
        PushManager.unsetAlias(app, "bob", null);
        assertTrue(host.await(() -> server.getApp(regId).aliases.isEmpty() && PushManager.getAllAliases(app).isEmpty(), WAIT));
        // An alias recorded only locally by saveAliasTime must also be gone after clearAllAliases.
        PushManager.saveAliasTime(app, "old");
        PushManager.clearAllAliases(app);
        assertTrue(PushManager.getAllAliases(app).isEmpty());
    }

    @Test
    public void accountIsSetOnTheServerThenUnset() throws Exception {
        String regId = register();
        PushManager.setAccount(app, "acct", null);
        assertTrue(host.await(() -> server.getApp(regId).accounts.contains("acct") && PushManager.getAllAccounts(app).contains("acct"), WAIT));
        PushManager.unsetAccount(app, "acct", null);
        assertTrue(host.await(() -> server.getApp(regId).accounts.isEmpty() && PushManager.getAllAccounts(app).isEmpty(), WAIT));
        // Same pattern as aliases: a locally saved account must not survive clearAllAccounts.
        PushManager.saveAccountTime(app, "other");
        PushManager.clearAllAccounts(app);
        assertTrue(PushManager.getAllAccounts(app).isEmpty());
    }

    @Test
    public void topicIsSubscribedOnTheServerThenUnsubscribed() throws Exception {
        String regId = register();
        PushManager.subscribeTopic(app, "news", null);
        assertTrue(host.await(() -> server.getApp(regId).topics.contains("news") && PushManager.getAllTopics(app).contains("news"), WAIT));
        PushManager.unsubscribeTopic(app, "news", null);
        assertTrue(host.await(() -> server.getApp(regId).topics.isEmpty() && PushManager.getAllTopics(app).isEmpty(), WAIT));
        // A topic saved only locally must not survive clearAllTopics.
        PushManager.saveTopicTime(app, "sports");
        PushManager.clearAllTopics(app);
        assertTrue(PushManager.getAllTopics(app).isEmpty());
    }

    @Test
    public void acceptTimeIsSetOnTheServerInGmt8() throws Exception {
        // Worked example: with the default zone at GMT+01:00, 08:30 to 23:00 local is sent as
        // GMT+8. Adding 7 hours gives 15:30, and 23:00 wraps to 06:00.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+01:00"));
        String regId = register();
        PushManager.setAcceptTime(app, 8, 30, 23, 0, null);
        assertTrue(host.await(() -> "15:30,06:00".equals(server.getApp(regId).acceptTime), WAIT));
        assertTrue(host.await(() -> "15:30,06:00".equals(PushManager.getAcceptTime(app)), WAIT));
        // All day, 00:00 to 23:59 local, becomes 07:00,06:59 after the same 7-hour shift.
        PushManager.setAcceptTimeAllDay(app, null);
        assertTrue(host.await(() -> "07:00,06:59".equals(server.getApp(regId).acceptTime), WAIT));
        // Disabling sends an empty window, with start and end both 07:00, which is 00:00 local.
        PushManager.disableAcceptTime(app, null);
        assertTrue(host.await(() -> "07:00,07:00".equals(server.getApp(regId).acceptTime), WAIT));
        PushManager.clearAcceptTime(app);
        // After clearing, the local value reads back as the all-day default in local form.
        assertEquals("00:00-23:59", PushManager.getAcceptTime(app));
    }

    @Test
    public void disableAndEnablePushEndSyncedOnTheServer() throws Exception {
        String regId = register();
        PushManager.disablePushWithCallback(app, result -> assertEquals(0L, result.getValue()));
        // The status reads "syncing" right after the call, before any answer, and turns "synced"
        // only once the server confirms.
        assertEquals("syncing", PushStatusManager.getInstance(app).getStatus(SyncAction.DISABLE_PUSH));
        assertTrue(host.await(() -> "synced".equals(PushStatusManager.getInstance(app).getStatus(SyncAction.DISABLE_PUSH)), WAIT));
        assertFalse(server.getApp(regId).enabled);
        PushManager.enablePushWithCallback(app, null);
        assertTrue(host.await(() -> "synced".equals(PushStatusManager.getInstance(app).getStatus(SyncAction.ENABLE_PUSH)), WAIT));
        assertTrue(server.getApp(regId).enabled);
    }

    @Test
    public void thirdPartyChannelsFollowTheConfigAndTokensSync() throws Exception {
        // Only the ASSEMBLE_PUSH_FCM channel is enabled; the support checks then answer true for
        // it alone.
        PushManager.registerWithConfig(app, APP_ID, APP_TOKEN, new PushChannelConfig().setEnabled(SyncPolicy.ASSEMBLE_PUSH_FCM, true));
        drainExecutor();
        assertTrue(host().await(() -> PushManager.getRegIdOrNull(app) != null, WAIT));
        assertTrue(PushManager.isFcmSupported(app));
        assertFalse(PushManager.isHuaweiPushSupported(app) || PushManager.isCosPushSupported(app) || PushManager.isFtosPushSupported(app));
        PushManager.uploadFcmToken(app);
        assertTrue(host.await(() -> "synced".equals(PushStatusManager.getInstance(app).getStatus(SyncAction.UPLOAD_FCM_TOKEN)), WAIT));
        // The server gets a ThirdPartyRegUpdate report naming the channel and its enabled flag,
        // both as strings.
        PushRequest update = report(MessageCode.ThirdPartyRegUpdate.value);
        assertEquals("ASSEMBLE_PUSH_FCM", update.extra.get("assemble_push_type"));
        assertEquals("true", update.extra.get("assemble_push_enabled"));
    }

    @Test
    public void clickReportsReachTheServer() throws Exception {
        register();
        PushMessage message = new PushMessage();
        message.setMessageId("m-1");
        PushManager.reportClickedMessage(app, message);
        PushManager.reportClickedMessageId(app, "m-2");
        PushManager.reportBarClick(app, "m-3", null, null, APP_ID);
        // A whole message, a bare id, and a bar click with the app id each yield one bar:click
        // report. The first report carries m-1.
        assertTrue(host.await(() -> server.getReports().stream().filter(r -> "bar:click".equals(r.getType())).count() == 3, WAIT));
        assertEquals("m-1", report("bar:click").getId());
    }

    @Test
    public void appWakeStateReachesTheServer() throws Exception {
        register();
        PushManager.reportAppWakeState(app, true);
        PushManager.reportAppWakeState(app, false);
        // Both wake-state reports must reach the server, matched by type in either order.
        assertTrue(host.await(() -> report(MessageCode.APP_SLEEP.value) != null && report(MessageCode.APP_WAKEUP.value) != null, WAIT));
    }

    @Test
    public void notificationsAreClearedByIdTagOrAllAndTheNotifyTypeKept() throws Exception {
        String regId = register();
        PushManager.subscribeTopic(app, "news", null);
        assertTrue(host.await(() -> server.getApp(regId).topics.contains("news"), WAIT));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two messages to the reg id and one to the topic, none pass-through, give three
        // notifications.
        for (int i = 0; i < 2; i++) server.pushMessage(app.getPackageName(), regId, null, null, false, "t" + i, "d", null);
        server.pushMessage(app.getPackageName(), null, null, "news", false, "topic", "d", null);
        assertTrue(host.await(() -> notifications.getActiveNotifications().length == 3, WAIT));
        // Per the test's name, these three calls clear by id, by package and topic tag, then all;
        // each step must leave one notification fewer.
        PushManager.setPendingState(app, 1);
        assertTrue(host.await(() -> notifications.getActiveNotifications().length == 2, WAIT));
        PushManager.setPushPair(app, app.getPackageName(), "news");
        assertTrue(host.await(() -> notifications.getActiveNotifications().length == 1, WAIT));
        PushManager.resetPushState(app);
        assertTrue(host.await(() -> notifications.getActiveNotifications().length == 0, WAIT));

        // The notify type 2 is stored under the package name in mipush_notify_type, and
        // flushPendingTasks removes that entry.
        PushManager.setPushFlags(app, 2);
        assertTrue(host.await(() -> app.getSharedPreferences("mipush_notify_type", 0).getInt(app.getPackageName(), -1) == 2, WAIT));
        PushManager.flushPendingTasks(app);
        assertTrue(host.await(() -> !app.getSharedPreferences("mipush_notify_type", 0).contains(app.getPackageName()), WAIT));
    }

    @Test
    public void anotherAppsPushHandlerIsWoken() throws Exception {
        ServiceInfo handler = new ServiceInfo();
        handler.name = PushMessageHandler.class.getName();
        handler.packageName = "com.example.other";
        handler.exported = true;
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.services = new ServiceInfo[] {handler};
        shadowOf(app.getPackageManager()).installPackage(other);
        // The uninstalled package is skipped. Only the installed one, which has an exported
        // handler service, gets a WAKEUP start naming this app as the waker.
        PushManager.enqueueAppTask(app, new String[] {"com.example.missing", "com.example.other"});
        drainExecutor();
        Intent wakeup = started().get(0);
        assertEquals("com.xiaomi.mipush.sdk.WAKEUP", wakeup.getAction());
        assertEquals("com.example.other", wakeup.getComponent().getPackageName());
        assertEquals(app.getPackageName(), wakeup.getStringExtra("waker_pkgname"));
    }

    @Test
    public void aRegistrationHeldForWantOfNetworkGoesOutWhenItComesBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the registration is held: nothing reaches the server, even after
        // deliver().
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PushManager.registerWithDefaults(app, APP_ID, APP_TOKEN);
        drainExecutor();
        host().deliver();
        assertTrue(receivedOf(MessageType.Registration).isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the network and broadcasting the connectivity change sends the held
        // registration.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(host.await(() -> PushManager.getRegIdOrNull(app) != null, WAIT));
    }

    @Test
    public void collectedDataAndVersionGoOutAsTinyData() throws Exception {
        app.getSharedPreferences("mipush_oc", 0).edit().putBoolean("2", true).commit();
        register();
        PushManager.startDataCollection(app);
        PushManager.scheduleVersionCheck();
        // Cancelling every scheduled task lets the two jobs below run exactly once, on the test
        // thread, instead of on their schedule.
        for (Runnable task : JobExecutor.getInstance(app).executor.getQueue()) ((ScheduledFuture<?>) task).cancel(false);
        new DataCollectionTask().run();
        new lu.torrarix.foza.SleepyFox.VersionCheckJob(app).run();
        // Device, version and settings records must all reach the server, and the device record
        // must carry APP_ID.
        assertTrue(host.await(() -> tinyData("device") != null && tinyData("version") != null && tinyData("settings") != null, WAIT));
        assertEquals(APP_ID, tinyData("device").getAppId());
    }

    /**
     * First server report of the given type, or null if none yet. Await conditions call it
     * repeatedly.
     */
    public PushRequest report(String type) {
        return server.getReports().stream().filter(r -> type.equals(r.getType())).findFirst().orElse(null);
    }

    /**
     * First tiny data record with the given name, or null if none yet.
     */
    public TinyData tinyData(String name) {
        return server.getTinyData().stream().filter(t -> name.equals(t.getName())).findFirst().orElse(null);
    }
}
