/*
 * Only fixes the category to "data"; the upload itself comes from TinyDataUploader.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

/**
 * Uploads data records as tiny data of category "data".
 */
public class DataUploader extends TinyDataUploader {
    public DataUploader(Context context) {
        super(context, "data");
    }
}
