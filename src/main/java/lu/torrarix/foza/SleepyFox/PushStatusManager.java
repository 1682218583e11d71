/*
 * Stores a status string per SyncAction, keyed by the constant's name, and the last sync id, all
 * in one private preferences file. Callers share a single instance built from the application
 * context. Every read and write is synchronized on that instance, and each write is committed
 * synchronously.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sync status of each SyncAction ("syncing" until the server confirms, then "synced") and the id
 * of the last generated sync.
 */
public class PushStatusManager {
    public static PushStatusManager instance;
    public final SharedPreferences prefs;

    public static synchronized PushStatusManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushStatusManager(context.getApplicationContext());
        }
        return instance;
    }

    public PushStatusManager(Context context) {
        this.prefs = context.getSharedPreferences("mipush_status", Context.MODE_PRIVATE);
    }

    public synchronized String getStatus(SyncAction action) {
        // An action that was never written reads back as the empty string, not null.
        return prefs.getString(action.name(), "");
    }

    public synchronized void setStatus(SyncAction action, String status) {
        prefs.edit().putString(action.name(), status).commit();
    }

    public synchronized String getSyncId() {
        // Returns null until setSyncId has stored a value.
        return prefs.getString("syncId", null);
    }

    public synchronized void setSyncId(String syncId) {
        prefs.edit().putString("syncId", syncId).commit();
    }
}
