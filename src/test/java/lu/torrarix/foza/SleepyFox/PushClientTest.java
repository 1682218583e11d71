/*
 * Robolectric tests that pin how PushClient turns SDK calls into service intents and which
 * requests it holds back, on top of the setup in PushTestBase. Most tests never deliver an intent:
 * they read what was started through started() and decode it with payload(). Tests that need a
 * reply go through register() to the loopback PushServerStub and wait on host.await. Main-looper
 * delays are driven by idleFor, and the SDK's background thread by drainExecutor. Singletons are
 * reset before each test, so a saved registration or an installed xmsf package must be set up
 * inside the test.
 */
package lu.torrarix.foza.SleepyFox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.xiaomi.mipush.sdk.PushManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

/**
 * PushClient's transport, and the local rules that the client API rests on.
 */
public class PushClientTest extends PushTestBase {

    /**
     * Installing again under the same package name is how a test changes the version that the next
     * PushClient reads.
     */
    public void installXmsf(int versionCode) {
        PackageInfo xmsf = new PackageInfo();
        xmsf.packageName = "com.xiaomi.xmsf";
        xmsf.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(xmsf);
    }

    /**
     * Makes the SDK act as registered without a server round trip; appContext is set again because
     * PushTestBase nulls that static before every test.
     */
    public void storeRegistration() {
        PushConfig.getInstance(app).saveAppInfo(APP_ID, APP_TOKEN, "secret");
        PushConfig.getInstance(app).saveRegistration("reg-1");
        PushManager.appContext = app;
    }

    @Test
    public void theMiuiChannelIsTakenByXmsfVersion() throws Exception {
        installXmsf(108);
        PushManager.registerWithDefaults(app, APP_ID, APP_TOKEN);
        // registerWithDefaults works on the background thread, so the REGISTER_APP intent is on
        // record only after this wait.
        drainExecutor();
        Intent register = started("com.xiaomi.mipush.REGISTER_APP").get(0);
        assertEquals("com.xiaomi.xmsf", register.getComponent().getPackageName());
        assertEquals("com.xiaomi.push.service.XMPushService", register.getComponent().getClassName());
        assertEquals(APP_ID, ((RegisterMessage) payload(register)).getAppId());
        assertTrue(PushClient.canBindService);

        // Each new PushClient reads the version again and rewrites the static canBindService, so
        // these asserts check the client just built: 105 keeps xmsf with the older class name and
        // no binding, and 104 falls back to the app's own package.
        installXmsf(105);
        PushClient older = new PushClient(app);
        assertEquals("com.xiaomi.xmsf.push.service.XMPushService", older.getServiceIntent().getComponent().getClassName());
        assertFalse(PushClient.canBindService);
        installXmsf(104);
        assertEquals(app.getPackageName(), new PushClient(app).getServiceIntent().getComponent().getPackageName());
    }

    @Test
    public void bindModeIsSavedReportedOnceAndCarriesTheIntents() throws Exception {
        // register() also creates host, which the await below uses.
        register();
        app.getSharedPreferences("mipush_oc", 0).edit().putInt("1", ServiceBootAction.BIND.getValue()).commit();
        // Flags 2, then 3: the saved notify type must end as 3, and the ClientABTest report must
        // still arrive only once.
        PushManager.setPushFlags(app, 2);
        PushManager.setPushFlags(app, 3);
        assertEquals(ServiceBootAction.BIND.getValue(), PushClient.getInstance(app).getServiceBootMode());
        assertTrue(host.await(() -> app.getSharedPreferences("mipush_notify_type", 0).getInt(app.getPackageName(), -1) == 3
                && server.getReports().stream().anyMatch(r -> MessageCode.ClientABTest.value.equals(r.getType())), WAIT));
        assertEquals(1, server.getReports().stream().filter(r -> MessageCode.ClientABTest.value.equals(r.getType())
                && "2".equals(r.extra.get("boot_mode"))).count());
    }

    @Test
    public void messagesWaitForTheRegistrationTheNewestTenKept() throws Exception {
        // App info is saved but no reg id, so each setAlias is queued in pendingMessages instead
        // of sent.
        PushConfig.getInstance(app).saveAppInfo(APP_ID, APP_TOKEN, "secret");
        // Eleven calls against a queue of ten: a0 is dropped as the oldest, leaving a1 to a10.
        for (int i = 0; i < 11; i++) PushManager.setAlias(app, "a" + i, null);
        assertEquals(10, PushClient.pendingMessages.size());
        assertEquals(List.of("a1"), ((CommandRequest) PushClient.pendingMessages.get(0).payload).getArgs());
        // With the queued boot mode report there are eleven again, so the server gets a2 to a10,
        // nine aliases.
        String regId = register();
        // the boot mode report queued at the registration took the place of "a1"
        assertTrue(host.await(() -> server.getApp(regId).aliases.size() == 9, WAIT));
        assertFalse(server.getApp(regId).aliases.contains("a0"));
    }

    @Test
    public void whileBindingTheNewestFiftyIntentsWait() {
        // With isBinding set by hand, bindAndSend only caches; of action0 to action50 the cache
        // keeps the newest 50, dropping action0.
        PushClient client = PushClient.getInstance(app);
        client.isBinding = true;
        for (int i = 0; i < 51; i++) client.bindAndSend(new Intent("action" + i));
        assertEquals(50, client.messageCache.size());
        assertEquals("action1", ((Intent) client.messageCache.get(0).obj).getAction());
    }

    @Test
    public void aSyncStillSyncingIsSentAgainAfterFiveSeconds() {
        storeRegistration();
        PushManager.disablePush(app);
        List<Intent> first = started("com.xiaomi.mipush.DISABLE_PUSH_MESSAGE");
        // started() takes intents off the record, so again holds only this interval's sends; the
        // equal request id shows a resend, not a new request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<Intent> again = started("com.xiaomi.mipush.DISABLE_PUSH_MESSAGE");
        assertEquals(((PushRequest) payload(first.get(0))).getId(), ((PushRequest) payload(again.get(0))).getId());
        // Once the status is "synced", the next five seconds start nothing.
        PushStatusManager.getInstance(app).setStatus(SyncAction.DISABLE_PUSH, "synced");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(started().isEmpty());
    }

    @Test
    public void enablePushSendsEnableAndPendingSyncsAreSentAgainAtRegister() {
        storeRegistration();
        PushManager.enablePush(app);
        List<Intent> sent = started("com.xiaomi.mipush.ENABLE_PUSH_MESSAGE");
        assertEquals(MessageCode.EnablePushMessage.value, ((PushRequest) payload(sent.get(0))).getType());
        // Only the status left as "syncing" is expected to be resent by syncPendingStates.
        PushStatusManager.getInstance(app).setStatus(SyncAction.ENABLE_PUSH, "");
        PushStatusManager.getInstance(app).setStatus(SyncAction.DISABLE_PUSH, "syncing");
        PushManager.syncPendingStates(app);
        List<Intent> again = started();
        // Other intents the call may start are ignored; only *_PUSH_MESSAGE actions are counted.
        again.removeIf(intent -> intent.getAction() == null || !intent.getAction().endsWith("_PUSH_MESSAGE"));
        assertEquals(1, again.size());
        assertEquals("com.xiaomi.mipush.DISABLE_PUSH_MESSAGE", again.get(0).getAction());
        // a policy sync of the push switch goes out as the main request alone
        PushClient.getInstance(app).syncPolicy(null, SyncAction.ENABLE_PUSH, SyncPolicy.ASSEMBLE_PUSH_FCM);
        assertEquals(MessageCode.EnablePushMessage.value, ((PushRequest) payload(started("com.xiaomi.mipush.SEND_MESSAGE").get(0))).getType());
    }

    @Test
    public void aNullAppIdOrAnHourOf24IsRefused() {
        // A null app id is refused at once with this exact message; a start hour of 24 is refused
        // too.
        IllegalArgumentException nullId = assertThrows(IllegalArgumentException.class, () -> PushManager.registerWithDefaults(app, null, APP_TOKEN));
        assertEquals("param appID is not nullable", nullId.getMessage());
        assertThrows(IllegalArgumentException.class, () -> PushManager.setAcceptTime(app, 24, 0, 8, 0, null));
    }

    @Test
    public void aliasIsAnsweredLocallyFor24HoursAndAccountFor1Hour() {
        storeRegistration();
        // Last-set times are saved as alias_<name> and account_<name>: 23 and 25 hours ago, 59 and
        // 61 minutes ago, one on each side of the 24 hour and 1 hour windows.
        long now = System.currentTimeMillis();
        app.getSharedPreferences(PushManager.PREFS_NAME, 0).edit().putLong("alias_recent", now - 23 * 3600000L)
                .putLong("alias_old", now - 25 * 3600000L).putLong("account_recent", now - 59 * 60000L)
                .putLong("account_old", now - 61 * 60000L).commit();
        // The recent ones start no intent; their results arrive as two broadcasts once the main
        // looper runs, caught in commands by PushTestBase's receiver.
        PushManager.setAlias(app, "recent", null);
        PushManager.setAccount(app, "recent", null);
        assertTrue(started().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, commands.size());
        // The old ones are sent; unsetting an alias never set sends nothing, so exactly two
        // CommandRequests go out, set account second.
        PushManager.setAlias(app, "old", null);
        PushManager.setAccount(app, "old", null);
        PushManager.unsetAlias(app, "never", null);
        List<Intent> sent = started("com.xiaomi.mipush.SEND_MESSAGE");
        sent.removeIf(intent -> !(payload(intent) instanceof CommandRequest));
        assertEquals(2, sent.size());
        assertEquals(CommandType.COMMAND_SET_ACCOUNT.value, ((CommandRequest) payload(sent.get(1))).getCommand());
    }

    @Test
    public void aRegistrationHeldByTheSwitchGoesOutWhenItIsOn() {
        installXmsf(108);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        // A system app with xmsf 108 and the switch at 0 is expected to hold the registration in
        // pendingRegisterIntent.
        Settings.Secure.putInt(app.getContentResolver(), MiuiSettings.SWITCH_KEY, 0);
        PushClient client = PushClient.getInstance(app);
        client.sendRegister(new RegisterMessage(), false);
        assertTrue(started("com.xiaomi.mipush.REGISTER_APP").isEmpty());
        Settings.Secure.putInt(app.getContentResolver(), MiuiSettings.SWITCH_KEY, 1);
        // A change is announced on the switch URI and the main looper run, so the client sends the
        // held registration once and clears the field.
        app.getContentResolver().notifyChange(MiuiSettings.getInstance(app).getSwitchUri(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(client.pendingRegisterIntent);
        assertEquals(1, started("com.xiaomi.mipush.REGISTER_APP").size());
    }

    @Test
    public void tinyDataThirdPartyDisableAndFilledIntentsReachTheService() {
        PushClient client = PushClient.getInstance(app);
        // Drains earlier records so the four sends below land at indexes 0 to 3.
        started();
        client.sendTinyData(new TinyData("event", "name", "data"));
        client.sendThirdPartyMessage(3, "desc");
        client.sendDisablePush();
        client.sendFilledIntent(new Intent("com.example.ACTION"));
        List<Intent> sent = started();
        assertEquals("name", ((TinyData) payload(sent.get(0))).getName());
        assertEquals(3, sent.get(1).getIntExtra("com.xiaomi.mipush.thirdparty_LEVEL", 0));
        assertEquals("com.xiaomi.mipush.DISABLE_PUSH", sent.get(2).getAction());
        assertEquals("com.example.ACTION", sent.get(3).getAction());
        for (Intent intent : sent) assertEquals("com.xiaomi.push.service.XMPushService", intent.getComponent().getClassName());
    }
}
