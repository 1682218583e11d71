/*
 * Every level method funnels into log. log filters by the static level, writes to logcat under the
 * MiPush tag, and then repeats the plain text to the app's delegate.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log, on android.util.Log and the app's delegate if one is set. Levels below the set
 * one are dropped (0 debug, 1 info, 2 warn, 3 error).
 */
public class Logger {
    public static final String TAG = "MiPush";
    public static int level = 0;

    /** android.util.Log needs no setup; the app's own sink comes through LogDelegateHolder. */
    public static void init(Context context) {
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void debug(String msg) {
        log(0, msg);
    }

    public static void info(String msg) {
        log(1, msg);
    }

    public static void warn(String msg) {
        log(2, msg);
    }

    public static void error(String msg) {
        log(3, msg);
    }

    public static void error(Throwable e) {
        log(3, Log.getStackTraceString(e));
    }

    public static void log(int msgLevel, String msg) {
        if (msgLevel < level) return;
        // Levels 0 to 2 map onto Log.DEBUG, INFO and WARN, which are consecutive constants; 3 or
        // above goes to Log.ERROR. For example, level 1 gives Log.DEBUG + 1 = Log.INFO.
        Log.println(msgLevel < 3 ? Log.DEBUG + msgLevel : Log.ERROR, TAG, msg);
        LogDelegateHolder.Delegate delegate = LogDelegateHolder.getDelegate();
        if (delegate != null) delegate.log(msg);
    }
}
