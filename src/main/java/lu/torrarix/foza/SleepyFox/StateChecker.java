/*
 * init must run first: needsRestore compares the version init read against SDK_VERSION. Until init
 * runs, previousVersion is null and no restore is reported.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;
import android.text.TextUtils;

/**
 * Finds an upgrade from another SDK version, after which the stored state is restored.
 */
public class StateChecker {
    public static final String SDK_VERSION = "3_8_2";
    public static String previousVersion;

    /** Remembers the version that ran before this start. */
    public static void init(Context context) {
        previousVersion = SdkVersionStore.getInstance(context).getVersion();
    }

    public static boolean needsRestore(Context context) {
        // A first install, with nothing stored, is not an upgrade; only a stored version that
        // differs is.
        return !TextUtils.isEmpty(previousVersion) && !SDK_VERSION.equals(previousVersion);
    }
}
