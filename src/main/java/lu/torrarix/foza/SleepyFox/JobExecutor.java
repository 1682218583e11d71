/*
 * A lazily made, process-wide singleton around a one-thread scheduled pool. Every task, whether
 * one-off, delayed or periodic, runs on that single thread, so tasks never run at the same time.
 * Each task is wrapped so that a throw is only logged.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's one background thread. Delays and periods are in seconds.
 */
public class JobExecutor {
    public static JobExecutor instance;
    public final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    public static synchronized JobExecutor getInstance(Context context) {
        if (instance == null) {
            instance = new JobExecutor();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(wrap(task));
    }

    public void schedule(Runnable task, int delaySeconds) {
        executor.schedule(wrap(task), delaySeconds, TimeUnit.SECONDS);
    }

    public void schedulePeriodic(Runnable task, int periodSeconds, int delaySeconds) {
        // Watch the argument order: the period comes before the initial delay here, while
        // scheduleAtFixedRate takes the delay first. A run that overruns its period delays the
        // next run rather than overlapping it.
        executor.scheduleAtFixedRate(wrap(task), delaySeconds, periodSeconds, TimeUnit.SECONDS);
    }

    /** A failing task is logged and does not stop the thread or a periodic schedule. */
    public static Runnable wrap(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                Logger.error(e);
            }
        };
    }
}
