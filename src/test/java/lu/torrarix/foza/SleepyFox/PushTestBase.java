package lu.torrarix.foza.SleepyFox;

import android.app.Application;
import android.app.Service;
import android.content.Context;

import com.xiaomi.mipush.sdk.PushManager;
import com.xiaomi.mipush.sdk.PushMessageHandler;
import com.xiaomi.push.server.PushServerStub;
import com.xiaomi.push.service.ClientManager;
import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.service.receivers.NetworkStatusReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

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
    public static final long WAIT = 10000;

    public Application app;
    public PushServerStub server;
    public ServiceHost host;

    @Before
    public void setUpPush() throws Exception {
        for (Class<?> type : new Class<?>[] {PushConfig.class, PushStatusManager.class, BootModeManager.class,
                PushClient.class, ClientManager.class, AssemblePushManager.class, SdkVersionStore.class, MiuiSettings.class,
                StatsManager.class, DataCollectionManager.class, PushManager.class, ConnectionRecovery.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        PushClient.pendingMessages.clear();
        PushMessageHandler.clearLegacyCallback();
        PushMessageHandler.clearResultCallbacks();
        NetworkStatusReceiver.registered = false;
        app = RuntimeEnvironment.getApplication();
        server = new PushServerStub(0);
        server.start();
        app.getSharedPreferences(XMPushService.SERVER_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("host", "localhost").putInt("port", server.getPort()).commit();
    }

    @After
    public void tearDownPush() throws Exception {
        drainExecutor();
        if (host != null) {
            for (Service service : host.services.values()) service.onDestroy();
        }
        server.close();
    }

    public ServiceHost host() {
        if (host == null) host = new ServiceHost(app);
        return host;
    }

    /** Waits for the tasks queued on the SDK's background thread. */
    public void drainExecutor() throws Exception {
        JobExecutor.getInstance(app).executor.submit(() -> { }).get();
    }

    /** Registers as an app does and waits for the reg id that the stand-in issues. */
    public String register() throws Exception {
        PushManager.registerWithDefaults(app, APP_ID, APP_TOKEN);
        drainExecutor();
        host().await(() -> PushManager.getRegIdOrNull(app) != null, WAIT);
        return PushManager.getRegIdOrNull(app);
    }
}
