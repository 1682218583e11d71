/*
 * Only fixes the category to "perf"; the upload itself comes from TinyDataUploader.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

/**
 * Uploads perf records as tiny data of category "perf".
 */
public class PerfUploader extends TinyDataUploader {
    public PerfUploader(Context context) {
        super(context, "perf");
    }
}
