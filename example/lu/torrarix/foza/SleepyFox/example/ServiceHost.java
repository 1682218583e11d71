/*
 * Plays the Android host for the push services inside a Robolectric test. service() creates one
 * instance per class name on first use and caches it in services. deliver() alternates idling the
 * main looper with taking the next started intent, calling onStartCommand on the cached service
 * its component names, until none is left. await() repeats deliver every 20 ms until a condition
 * holds or time runs out. The constructor creates XMPushService up front and answers bindService
 * with a Messenger that forwards to it on the main looper.
 */
package lu.torrarix.foza.SleepyFox.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.xiaomi.push.service.XMPushService;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Does the host's part under Robolectric, which starts no service by itself: each intent started
 * for this app is handed to the Service class that its component names (one instance a class), and
 * bindService gets XMPushService's binder. Robolectric also records a bind's intent as started;
 * the host leaves it to the binding, as Android does. Intents for other packages stay recorded.
 */
public class ServiceHost {
    public final Application app;
    public final Map<String, Service> services = new HashMap<>();
    /**
     * Holds the obj of every message sent through the binding; deliver skips a started intent
     * found here by identity, so an equal but separate intent is still delivered.
     */
    public final Set<Object> boundIntents = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Pre-incremented before each onStartCommand, so the first start id is 1.
     */
    public int startId = 0;

    public ServiceHost(Application app) {
        this.app = app;
        // Created eagerly because the binding handler below forwards straight to its
        // serviceMessenger.
        XMPushService pushService = (XMPushService) service(XMPushService.class.getName());
        Messenger binding = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                boundIntents.add(msg.obj);
                try {
                    // A copy is sent because the looper recycles msg once handleMessage returns.
                    pushService.serviceMessenger.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    // handleMessage can't throw a checked exception, so the failure is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPushService.class), binding.getBinder());
    }

    public Service service(String className) {
        // Caches by class name, so onCreate runs once per class; an unknown name raises
        // IllegalStateException, and a class that isn't a Service fails in asSubclass.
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
            // Idling first runs posted work, which may start more services, before the queue of
            // started intents is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            ComponentName component = intent.getComponent();
            // An intent without a component, for another package, or already sent through the
            // binding is taken off the queue without being handled.
            if (component != null && app.getPackageName().equals(component.getPackageName()) && !boundIntents.contains(intent)) {
                service(component.getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Delivers until the condition holds; false when it still fails after timeoutMs. */
    public boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            deliver();
            // The condition is checked after every delivery and before the deadline, so even a
            // zero timeout gets one check.
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait the same way a timeout does.
                return false;
            }
        }
    }
}
