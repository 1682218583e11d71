/*
 * Stores, for each SyncPolicy value, whether the app's channel config enabled it, in the
 * "mipush_assemble" prefs keyed by the enum name. One lazily created process-wide instance serves
 * reads and writes.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the channel config that the app gave at register.
 */
public class AssemblePushManager {
    public static AssemblePushManager instance;
    public final SharedPreferences prefs;

    /**
     * Keeps the application context, so the instance never holds on to an activity.
     */
    public static synchronized AssemblePushManager getInstance(Context context) {
        if (instance == null) {
            instance = new AssemblePushManager(context.getApplicationContext());
        }
        return instance;
    }

    public AssemblePushManager(Context context) {
        this.prefs = context.getSharedPreferences("mipush_assemble", Context.MODE_PRIVATE);
    }

    /**
     * Writes every SyncPolicy value in one commit, replacing the previous config entirely.
     */
    public void setConfig(PushChannelConfig config) {
        SharedPreferences.Editor editor = prefs.edit();
        for (SyncPolicy channel : SyncPolicy.values()) {
            editor.putBoolean(channel.name(), config.isEnabled(channel));
        }
        editor.commit();
    }

    public boolean isEnabled(SyncPolicy channel) {
        // false when never set, as before the first setConfig; the key is the enum name, so a
        // renamed value reads as unset.
        return prefs.getBoolean(channel.name(), false);
    }
}
