/*
 * Keeps one process-wide instance, reached through Holder. addPending appends a record and notes
 * its app id; takePending returns the records stamped with the current id and always empties the
 * list. Both are synchronized because the list isn't thread-safe, while values is a concurrent
 * map.
 */
package com.xiaomi.mipush.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lu.torrarix.foza.SleepyFox.TinyData;

/**
 * Tiny data made before the app was registered, kept until it can be sent. The key
 * PENDING_APP_ID holds the app id that the kept records were made under.
 */
public class TinyDataCache {
    public static final String PENDING_APP_ID = "com.xiaomi.xmpushsdk.tinydataPending.appId";

    public static class Holder {
        public static final TinyDataCache instance = new TinyDataCache();

        public static TinyDataCache get() {
            return instance;
        }
    }

    public final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();
    public final List<TinyData> pending = new ArrayList<>();

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public synchronized void addPending(TinyData record, String appId) {
        pending.add(record);
        // A null app id leaves any id noted earlier in place.
        if (appId != null) values.put(PENDING_APP_ID, appId);
    }

    /** The kept records; those made under another app id than the current one are dropped. */
    public synchronized List<TinyData> takePending(String appId) {
        List<TinyData> records = new ArrayList<>();
        // Records added under a1 and taken for a2 are dropped: the list is returned empty and
        // still cleared. When no id was noted, the records are kept and stamped with the current
        // id.
        String madeUnder = values.remove(PENDING_APP_ID);
        if (madeUnder == null || madeUnder.equals(appId)) {
            for (TinyData record : pending) {
                record.setAppId(appId);
                records.add(record);
            }
        }
        pending.clear();
        return records;
    }
}
