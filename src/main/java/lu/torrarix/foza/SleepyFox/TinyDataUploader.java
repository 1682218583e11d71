/*
 * Each upload builds a TinyData of this uploader's category, stamped with the app's package name.
 * It then routes the record by PushConfig.isReady: a ready config sends it now, otherwise it is
 * queued.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

import com.xiaomi.mipush.sdk.TinyDataCache;

/**
 * Sends records of one category as tiny data through PushClient; until the app is registered they
 * wait in TinyDataCache.
 */
public class TinyDataUploader {
    public final Context context;
    public final String category;

    public TinyDataUploader(Context context, String category) {
        // Only the application context is kept, so a passed Activity is not held.
        this.context = context.getApplicationContext();
        this.category = category;
    }

    public void upload(String name, String data) {
        TinyData record = new TinyData(category, name, data);
        record.setPackageName(context.getPackageName());
        PushConfig config = PushConfig.getInstance(context);
        if (config.isReady()) {
            // The app id is set on the record only on the direct path; a pending record gets the
            // app id passed beside it instead.
            record.setAppId(config.getAppId());
            PushClient.getInstance(context).sendTinyData(record);
        } else {
            TinyDataCache.Holder.get().addPending(record, config.getAppId());
        }
    }
}
