package lu.torrarix.foza.SleepyFox.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.xiaomi.push.service.XMPushService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Does the host's part under Robolectric, which starts no service by itself: each intent started
 * for this app is handed to the Service class that its component names (one instance a class), and
 * bindService gets XMPushService's binder. Intents for other packages stay recorded.
 */
public class ServiceHost {
    public final Application app;
    public final Map<String, Service> services = new HashMap<>();
    public int startId = 0;

    public ServiceHost(Application app) {
        this.app = app;
        XMPushService pushService = (XMPushService) service(XMPushService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPushService.class), pushService.onBind(null));
    }

    public Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Runs the main looper and hands on the started intents until none is left. */
    public void deliver() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            ComponentName component = intent.getComponent();
            if (component != null && app.getPackageName().equals(component.getPackageName())) {
                service(component.getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Delivers until the condition holds; false when it still fails after timeoutMs. */
    public boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            deliver();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
