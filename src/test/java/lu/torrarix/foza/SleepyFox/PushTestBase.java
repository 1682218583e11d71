/*
 * Gives each Robolectric test a clean SDK. Before a test it nulls the SDK's static singletons,
 * starts PushServerStub on a free loopback port, points XMPushService's server settings at it, and
 * records command-result broadcasts in commands. After a test it waits out the background thread,
 * drops queued jobs, destroys the services the ServiceHost started and closes the server. Helpers
 * read started service intents and decode their payloads, and register() runs a real registration
 * against the server.
 */
package lu.torrarix.foza.SleepyFox;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.xiaomi.mipush.sdk.CommandMessage;

import com.xiaomi.mipush.sdk.PushManager;
import com.xiaomi.mipush.sdk.PushMessageHandler;
import com.xiaomi.push.server.PushServerStub;
import com.xiaomi.push.service.ClientManager;
import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.service.receivers.NetworkStatusReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lu.torrarix.foza.SleepyFox.example.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a fresh app, the push server stand-in on loopback and the SDK's singletons reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {
    public static final String APP_ID = "app-1";
    public static final String APP_TOKEN = "token-1";
    /**
     * Milliseconds for every await and join.
     */
    public static final long WAIT = 10000;

    public Application app;
    public PushServerStub server;
    public ServiceHost host;
    /** The command results that the app receives as broadcasts (push mode 0). */
    public final List<CommandMessage> commands = new CopyOnWriteArrayList<>();

    @Before
    public void setUpPush() throws Exception {
        for (Class<?> type : new Class<?>[] {PushConfig.class, PushStatusManager.class, BootModeManager.class,
                PushClient.class, ClientManager.class, AssemblePushManager.class, SdkVersionStore.class, MiuiSettings.class,
                StatsManager.class, DataCollectionManager.class, PushManager.class, ConnectionRecovery.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Field.set throws on a static final field and cannot put null into a primitive,
                // so only non-final reference statics are nulled.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Had the loop nulled pendingMessages this call would throw, so it survives the reset and
        // is emptied by hand; NetworkStatusReceiver is outside the list above.
        PushClient.pendingMessages.clear();
        PushMessageHandler.clearLegacyCallback();
        PushMessageHandler.clearResultCallbacks();
        NetworkStatusReceiver.registered = false;
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, saved with host "localhost" in SERVER_SETTINGS
        // before any service starts.
        server = new PushServerStub(0);
        server.start();
        app.getSharedPreferences(XMPushService.SERVER_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("host", "localhost").putInt("port", server.getPort()).commit();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add((CommandMessage) intent.getSerializableExtra("key_command"));
            }
        }, new IntentFilter(CommandDispatcher.ACTION_COMMAND_RESULT), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDownPush() throws Exception {
        // Queued tasks finish first, so the clear below only drops jobs still waiting.
        drainExecutor();
        // scheduled reports of this app must not run in the next test
        JobExecutor.getInstance(app).executor.getQueue().clear();
        if (host != null) {
            for (Service service : host.services.values()) {
                service.onDestroy();
                // a job still running must not reach into the next test
                if (service instanceof XMPushService) ((XMPushService) service).jobThread.join(WAIT);
            }
        }
        server.close();
    }

    public ServiceHost host() {
        // Created on first use; tests calling host.await directly rely on register() having made
        // it.
        if (host == null) host = new ServiceHost(app);
        return host;
    }

    /** Waits for the tasks queued on the SDK's background thread. */
    public void drainExecutor() throws Exception {
        // An empty task submitted last completes only after the tasks ahead of it on that thread,
        // so get() acts as a barrier.
        JobExecutor.getInstance(app).executor.submit(() -> { }).get();
    }

    /** The intents started so far, taken off the record without being delivered. */
    public List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedService removes each intent from the record, so a second call returns only
        // intents started since the first.
        for (Intent intent; (intent = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null; ) intents.add(intent);
        return intents;
    }

    public List<Intent> started(String action) {
        List<Intent> intents = started();
        // Intents of other actions are consumed and lost, not left for a later call.
        intents.removeIf(intent -> !action.equals(intent.getAction()));
        return intents;
    }

    /** The message an intent carries: an envelope's payload, or the serialized object itself. */
    public static Object payload(Intent intent) {
        Object packet = MessageSerializer.deserialize(intent.getByteArrayExtra("mipush_payload"));
        return packet instanceof PushMessageEnvelope ? ((PushMessageEnvelope) packet).getPayload() : packet;
    }

    /** Envelopes of one type that the stand-in received. */
    public List<Object> receivedOf(MessageType type) {
        List<Object> payloads = new ArrayList<>();
        for (PushMessageEnvelope envelope : server.getReceived()) {
            if (envelope.getType() == type) payloads.add(envelope.getPayload());
        }
        return payloads;
    }

    /** Registers as an app does and waits for the reg id that the stand-in issues. */
    public String register() throws Exception {
        PushManager.registerWithDefaults(app, APP_ID, APP_TOKEN);
        drainExecutor();
        // The await result is not checked: with no reg id after WAIT ms this returns null.
        host().await(() -> PushManager.getRegIdOrNull(app) != null, WAIT);
        return PushManager.getRegIdOrNull(app);
    }
}
