/*
 * Reads typed values from the prefs, falling back to the caller's default when a key is missing or
 * holds another type. It keeps a list of listeners without duplicate ids, and reset() runs them on
 * the calling thread after clearing every setting.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's settings by ConfigKey value, kept in the "mipush_oc" prefs (an int or a boolean under
 * the key's number). Listeners hear when they are reset.
 */
public class BootModeManager {
    public static BootModeManager instance;
    public final SharedPreferences prefs;
    /**
     * Guarded by the instance lock in addListener and notifyListeners.
     */
    public final List<ConfigListener> listeners = new ArrayList<>();

    /** Told when the settings change; id and description name the listener. */
    public abstract static class ConfigListener implements Runnable {
        /**
         * The listener's identity in addListener: a second listener with the same id is ignored.
         */
        public final int id;
        public final String description;

        public ConfigListener(int id, String description) {
            this.id = id;
            this.description = description;
        }
    }

    public static synchronized BootModeManager getInstance(Context context) {
        if (instance == null) {
            instance = new BootModeManager(context.getApplicationContext());
        }
        return instance;
    }

    public BootModeManager(Context context) {
        this.prefs = context.getSharedPreferences("mipush_oc", Context.MODE_PRIVATE);
    }

    public int getInt(int key, int defaultValue) {
        try {
            return prefs.getInt(String.valueOf(key), defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(int key, boolean defaultValue) {
        try {
            return prefs.getBoolean(String.valueOf(key), defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public synchronized void addListener(ConfigListener listener) {
        for (ConfigListener known : listeners) {
            // The first listener with an id wins; a later one with that id never replaces it.
            if (known.id == listener.id) return;
        }
        listeners.add(listener);
    }

    /** Drops every setting, back to the defaults. */
    public void reset() {
        // commit finishes before the listeners run, so they read the defaults.
        prefs.edit().clear().commit();
        notifyListeners();
    }

    public synchronized void notifyListeners() {
        // Listeners run in registration order on the caller's thread, under the instance lock.
        for (ConfigListener listener : listeners) {
            listener.run();
        }
    }
}
