/*
 * Both callbacks run under the PushClient's lock and reset isBinding. Connecting wraps the binder
 * in a Messenger and flushes messageCache through it. Disconnecting only clears the messenger.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * PushClient's binding to the push service: once bound, the messages kept while binding go out.
 */
public class PushServiceConnection implements ServiceConnection {
    public final PushClient client;

    public PushServiceConnection(PushClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        synchronized (client) {
            client.messenger = new Messenger(binder);
            client.isBinding = false;
            try {
                // Messages go out in cache order. The first RemoteException stops the loop and
                // drops the messenger.
                for (Message msg : client.messageCache) {
                    client.messenger.send(msg);
                }
            } catch (RemoteException e) {
                client.messenger = null;
            }
            // The cache is cleared either way, so messages not yet sent when a failure happens are
            // lost rather than kept.
            client.messageCache.clear();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (client) {
            client.messenger = null;
            client.isBinding = false;
        }
    }
}
