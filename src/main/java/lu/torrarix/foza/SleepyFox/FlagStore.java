/*
 * Reads and writes booleans in the mipush_flags prefs by key. putBoolean uses commit, so the value
 * is on disk before the call returns, and a later read sees it.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

/**
 * One-time flags of the SDK, in the "mipush_flags" prefs.
 */
public class FlagStore {
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences("mipush_flags", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences("mipush_flags", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
}
