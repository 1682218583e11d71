/*
 * A single lazily built instance holds no state and turns each event into one PerfStats event
 * record.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

/**
 * Records the SDK's events (as "E100003" for a register sent).
 */
public class StatsManager {
    public static StatsManager instance;

    public static synchronized StatsManager getInstance(Context context) {
        if (instance == null) {
            instance = new StatsManager();
        }
        return instance;
    }

    public void reportEvent(String packageName, String eventId, String messageId, int code, String extra) {
        // The trailing comma and extra are left out when extra is null, giving "pkg,id,0" rather
        // than "pkg,id,0,null".
        PerfStats.event(eventId, packageName + "," + messageId + "," + code + (extra == null ? "" : "," + extra));
    }
}
