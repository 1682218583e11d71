/*
 * Reporting only logs at error level, as "error <code>: <description>"; the context is not read.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

/**
 * Reports an error of the push service with its code to the log.
 */
public class ErrorReporter {
    public static void report(Context context, int code, String description) {
        Logger.error("error " + code + ": " + description);
    }
}
