/*
 * buildPolicyData returns a fresh map with two entries: the policy's enum name, and "true" or
 * "false" for whether AssemblePushManager has it enabled. clear installs a new PushChannelConfig,
 * which has every channel off.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

import java.util.HashMap;

/**
 * The data a third-party channel's sync carries, and the reset of the channel config.
 */
public class PolicyHelper {
    public static HashMap<String, String> buildPolicyData(Context context, SyncPolicy policy) {
        HashMap<String, String> data = new HashMap<>();
        data.put("assemble_push_type", policy.name());
        data.put("assemble_push_enabled", String.valueOf(AssemblePushManager.getInstance(context).isEnabled(policy)));
        return data;
    }

    public static void clear(Context context) {
        AssemblePushManager.getInstance(context).setConfig(new PushChannelConfig());
    }
}
