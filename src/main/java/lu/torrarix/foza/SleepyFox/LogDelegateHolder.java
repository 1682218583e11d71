/*
 * Holds a single static delegate, which each setDelegate call replaces and which is null until
 * set. Logger checks it for null on every line it writes.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

/**
 * Holds the app's own log sink, which Logger also writes to.
 */
public class LogDelegateHolder {
    public interface Delegate {
        void log(String msg);
    }

    public static Delegate delegate;

    public static Delegate getDelegate() {
        return delegate;
    }

    public static void setDelegate(Context context, Delegate newDelegate) {
        delegate = newDelegate;
    }
}
