/*
 * Hands the config to PerfStats, whose uploads check its switches on every record.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

/**
 * Puts a client config in force.
 */
public class ConfigApplier {
    public static void apply(Context context, ClientConfig config) {
        PerfStats.setConfig(config);
    }
}
