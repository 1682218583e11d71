/*
 * Keeps the channels that are on in an EnumSet. setEnabled returns this so calls chain; for
 * example, new PushChannelConfig().setEnabled(p, true) leaves only p on.
 */
package lu.torrarix.foza.SleepyFox;

import java.util.EnumSet;

/**
 * Which third-party push channels the app turns on; none by default.
 */
public class PushChannelConfig {
    public final EnumSet<SyncPolicy> enabled = EnumSet.noneOf(SyncPolicy.class);

    public PushChannelConfig setEnabled(SyncPolicy channel, boolean on) {
        if (on) enabled.add(channel); else enabled.remove(channel);
        return this;
    }

    public boolean isEnabled(SyncPolicy channel) {
        return enabled.contains(channel);
    }
}
