/*
 * Caches one server address for the whole process. getAddress builds it from the saved host and
 * port on first use. refresh rebuilds it from the same host and port, so the name is resolved
 * again. reset drops it, so the next getAddress reads the setting afresh. All three lock on the
 * class.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.push.service.XMPushService;

import java.net.InetSocketAddress;

/**
 * The push server's address, read from the XMPushService.SERVER_SETTINGS setting and kept.
 * After repeated connect failures it is looked up again (refresh) or read again (reset).
 */
public class ConnectionRecovery {
    public static InetSocketAddress address;

    public static synchronized InetSocketAddress getAddress(Context context) {
        if (address == null) {
            SharedPreferences settings = context.getSharedPreferences(XMPushService.SERVER_SETTINGS, Context.MODE_PRIVATE);
            // With nothing saved, this falls back to localhost on port 5222. The InetSocketAddress
            // constructor tries to resolve the name right away.
            address = new InetSocketAddress(settings.getString("host", "localhost"), settings.getInt("port", 5222));
        }
        return address;
    }

    /** Resolves the host name again. */
    public static synchronized void refresh() {
        if (address != null) {
            address = new InetSocketAddress(address.getHostString(), address.getPort());
        }
    }

    /** Reads the setting again at the next connect. */
    public static synchronized void reset() {
        address = null;
    }
}
