/*
 * One process-wide instance is made lazily under the class lock. It builds a single device record
 * of model, OS release and whether a network is connected, and passes that record to the uploader
 * set beforehand.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;
import android.os.Build;

/**
 * Collects plain device data and uploads it.
 */
public class DataCollectionManager {
    public static DataCollectionManager instance;
    public DataUploader uploader;

    public static synchronized DataCollectionManager getInstance() {
        if (instance == null) {
            instance = new DataCollectionManager();
        }
        return instance;
    }

    public void setUploader(DataUploader uploader) {
        this.uploader = uploader;
    }

    public void collect(Context context) {
        // Until setUploader is called, collect does nothing.
        if (uploader == null) return;
        uploader.upload("device", "model=" + Build.MODEL + ",os=" + Build.VERSION.RELEASE
                + ",network=" + NetworkUtils.isNetworkAvailable(context));
    }
}
