/*
 * Does nothing until PushConfig is ready. It then takes the pending tiny data records for the
 * current app id from TinyDataCache and sends each through PushClient. takePending empties the
 * cache, so a second call sends nothing new.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import lu.torrarix.foza.SleepyFox.PushClient;
import lu.torrarix.foza.SleepyFox.PushConfig;
import lu.torrarix.foza.SleepyFox.TinyData;

/**
 * Once the app is registered, sends the tiny data that waited for it.
 */
public class SdkInitializer {
    public static void init(Context context) {
        PushConfig config = PushConfig.getInstance(context);
        if (!config.isReady()) return;
        for (TinyData record : TinyDataCache.Holder.get().takePending(config.getAppId())) {
            PushClient.getInstance(context).sendTinyData(record);
        }
    }
}
