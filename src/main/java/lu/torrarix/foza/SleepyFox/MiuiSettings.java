/*
 * A lazily made singleton that holds the application context. It reads one integer from
 * Settings.Secure and exposes that setting's URI so an observer can watch it.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

/**
 * The system's push notification switch, in Settings.Secure; on (1) when never set.
 */
public class MiuiSettings {
    public static final String SWITCH_KEY = "mipush_notification_switch";
    public static MiuiSettings instance;
    public final Context context;

    public static synchronized MiuiSettings getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context rather than the caller's avoids holding an activity
            // for the life of the process.
            instance = new MiuiSettings(context.getApplicationContext());
        }
        return instance;
    }

    public MiuiSettings(Context context) {
        this.context = context;
    }

    public int getSwitchValue() {
        return Settings.Secure.getInt(context.getContentResolver(), SWITCH_KEY, 1);
    }

    public Uri getSwitchUri() {
        return Settings.Secure.getUriFor(SWITCH_KEY);
    }
}
