/*
 * Keeps one string under "version" in a private preferences file, through a single lazily built
 * instance bound to the application context. StateChecker.init reads it at start.
 * StateRestorer.restore overwrites it with the current SDK version.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK version that last ran in this app.
 */
public class SdkVersionStore {
    public static SdkVersionStore instance;
    public final SharedPreferences prefs;

    public static synchronized SdkVersionStore getInstance(Context context) {
        if (instance == null) {
            instance = new SdkVersionStore(context.getApplicationContext());
        }
        return instance;
    }

    public SdkVersionStore(Context context) {
        this.prefs = context.getSharedPreferences("mipush_sdk", Context.MODE_PRIVATE);
    }

    public String getVersion() {
        // Null when nothing has been stored yet, which StateChecker treats as no upgrade.
        return prefs.getString("version", null);
    }

    public void setVersion(String version) {
        prefs.edit().putString("version", version).commit();
    }
}
