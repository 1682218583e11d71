/*
 * The prefix is drawn once, when the class loads. The atomic counter makes ids unique within the
 * process, starting at 1, giving "<prefix>-1", "<prefix>-2", and so on.
 */
package lu.torrarix.foza.SleepyFox;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Message ids: a random prefix for this process and a counter.
 */
public class MessageIdGenerator {
    public static final String prefix = StringHelper.randomString(5) + "-";
    public static final AtomicInteger counter = new AtomicInteger();

    public static String nextId() {
        return prefix + counter.incrementAndGet();
    }
}
