/*
 * Only fixes the category to "event"; the upload itself comes from TinyDataUploader.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

/**
 * Uploads event records as tiny data of category "event".
 */
public class EventUploader extends TinyDataUploader {
    public EventUploader(Context context) {
        super(context, "event");
    }
}
