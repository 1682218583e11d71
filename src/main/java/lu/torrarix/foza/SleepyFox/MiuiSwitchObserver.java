/*
 * Each change notification rereads the switch into PushClient.miuiSwitch. Any nonzero value counts
 * as on and triggers the pending register, while 0 only records the off state. Changes arrive on
 * the given handler.
 */
package lu.torrarix.foza.SleepyFox;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the system's push switch: once it is on, the held registration is sent.
 */
public class MiuiSwitchObserver extends ContentObserver {
    public final PushClient client;

    public MiuiSwitchObserver(PushClient client, Handler handler) {
        super(handler);
        this.client = client;
    }

    @Override
    public void onChange(boolean selfChange) {
        client.miuiSwitch = MiuiSettings.getInstance(client.context).getSwitchValue();
        if (client.miuiSwitch != 0) {
            client.sendPendingRegister();
        }
    }
}
