/*
 * Joins package, message type, message id and byte length with commas into a single "send" perf
 * record.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

/**
 * Records each message sent, with its size.
 */
public class StatisticsReporter {
    public static void reportSend(String packageName, Context context, PushBaseMessage<?, ?> message, MessageType type, int length) {
        PerfStats.perf("send", packageName + "," + type + "," + message.getId() + "," + length);
    }
}
