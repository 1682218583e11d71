/*
 * Runs the push SDK end to end against a PushServerStub on loopback and prints the outcome of each
 * step. It points XMPushService at the server through its settings, then registers with a legacy
 * callback. It sets an alias, a topic and an accept time, and has the server push one pass-through
 * message and one topic message. Each step that needs the services to run goes through
 * ServiceHost.await, which pumps the main looper and started intents until a condition holds or 10
 * seconds pass. Nothing is asserted and await's result is ignored, so the run fails only on an
 * exception.
 */
package lu.torrarix.foza.SleepyFox.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.xiaomi.mipush.sdk.PushManager;
import com.xiaomi.mipush.sdk.PushMessage;
import com.xiaomi.push.server.PushServerStub;
import com.xiaomi.push.service.XMPushService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: an app registers with the push stand-in server on loopback, sets an alias, a topic
 * and an accept time, and receives one pass-through and one notification message.
 * Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PushServerStub server = new PushServerStub(0);
        server.start();
        // Written with commit before ServiceHost is built, because its constructor creates
        // XMPushService, so host and port are already stored when the service comes up.
        app.getSharedPreferences(XMPushService.SERVER_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("host", "localhost").putInt("port", server.getPort()).commit();
        ServiceHost host = new ServiceHost(app);

        // Only prints what arrives; in PushMessageHandler these methods are called only when the
        // push mode is 1.
        PushManager.LegacyPushCallback callback = new PushManager.LegacyPushCallback() {
            @Override
            public void onRegisterResult(long resultCode, String reason, String regId) {
                System.out.println("register result " + resultCode + ", reg id " + regId);
            }

            @Override
            public void onCommandResult(String command, long resultCode, String reason, List<String> arguments) {
                System.out.println("command " + command + " result " + resultCode + " " + arguments);
            }

            @Override
            public void onTopicResult(String topic, String command, String reason, boolean succeeded) {
                System.out.println("topic " + command + " " + topic + (succeeded ? " done" : " failed: " + reason));
            }

            @Override
            public void onMessageReceived(PushMessage message) {
                System.out.println("message received: " + message.getTitle() + " / " + message.getContent());
            }
        };
        PushManager.initPushApp(app, "demo-app-1", "demo-token-1", new lu.torrarix.foza.SleepyFox.PushChannelConfig(), null, null);
        PushManager.registerWithLegacyCallback(app, "demo-app-1", "demo-token-1", callback);
        // Registration is done only when PushMessageHandler has saved the reg id the server
        // issued; a failed result leaves it null and the wait runs out.
        host.await(() -> PushManager.getRegIdOrNull(app) != null, 10000);
        System.out.println("reg id issued by the server: " + PushManager.getRegIdOrNull(app));

        PushManager.setAlias(app, "alice", null);
        PushManager.subscribeTopic(app, "news", null);
        PushManager.setAcceptTime(app, 8, 0, 22, 0, null);
        // Each part turns true only after PushMessageHandler saves a successful result: an alias
        // for set-alias, a topic for subscribe, and an accept time that no longer equals
        // 00:00-23:59.
        host.await(() -> !PushManager.getAllAliases(app).isEmpty() && !PushManager.getAllTopics(app).isEmpty()
                && !"00:00-23:59".equals(PushManager.getAcceptTime(app)), 10000);

        String regId = PushManager.getRegIdOrNull(app);
        // The first push is addressed by reg id with the boolean set, the case printed by
        // onMessageReceived; the second goes to topic news with it cleared and is waited for as a
        // shown notification.
        server.pushMessage(app.getPackageName(), regId, null, null, true, "hello", "a pass-through message", "payload-1");
        server.pushMessage(app.getPackageName(), null, null, "news", false, "News", "a notification message", null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two acks are expected, one per pushed message, besides at least one notification on
        // screen.
        host.await(() -> notifications.getActiveNotifications().length > 0 && server.getAcks().size() >= 2, 10000);
        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            System.out.println("notification shown: " + shown.getNotification().extras.getString("android.title")
                    + " - " + shown.getNotification().extras.getCharSequence("android.text"));
        }

        System.out.println("the server received:");
        server.getReceived().forEach(envelope -> System.out.println("  " + envelope.getType() + " " + envelope.getPayload().getClass().getSimpleName()));
        System.out.println("acks: " + server.getAcks().size());
        server.close();
        // Drops the started intents that deliver never consumed, such as those for other packages.
        shadowOf(app).clearStartedServices();
    }
}
