/*
 * Readiness is checked when the task runs, not when it is made. A reg id stored in between still
 * lets the queue go out; without one, nothing is sent.
 */
package lu.torrarix.foza.SleepyFox;

/**
 * Runs when PushClient is made in the main process: a registered app sends what was queued.
 */
public class InitTask implements Runnable {
    public final PushClient client;

    public InitTask(PushClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (PushConfig.getInstance(client.context).isReady()) {
            client.sendQueuedMessages();
        }
    }
}
