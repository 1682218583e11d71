/*
 * Static state shared across threads under the class lock. init sets the config and both
 * uploaders, while setConfig swaps only the config. A record is uploaded only if the config is
 * set, its switch is on and its uploader exists; otherwise it is silently dropped.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

/**
 * Event and perf records, uploaded when the client config's switch for them is on.
 */
public class PerfStats {
    public static ClientConfig config;
    public static EventUploader eventUploader;
    public static PerfUploader perfUploader;

    public static synchronized void init(Context context, ClientConfig clientConfig, EventUploader events, PerfUploader perf) {
        config = clientConfig;
        eventUploader = events;
        perfUploader = perf;
    }

    public static synchronized void setConfig(ClientConfig clientConfig) {
        config = clientConfig;
    }

    public static synchronized void event(String name, String data) {
        if (config != null && config.eventUploadEnabled && eventUploader != null) eventUploader.upload(name, data);
    }

    public static synchronized void perf(String name, String data) {
        if (config != null && config.perfUploadEnabled && perfUploader != null) perfUploader.upload(name, data);
    }
}
