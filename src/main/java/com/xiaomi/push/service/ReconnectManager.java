/*
 * Spaces out connection attempts: tryReconnect queues a ConnectJob, type 1, at once when forced or
 * after nextDelay otherwise, and counts failures in failCount, which onConnected resets while
 * recording the connect time and removing queued type 1 jobs. The second and third unforced
 * failures also call ConnectionRecovery.
 */
package com.xiaomi.push.service;

import lu.torrarix.foza.SleepyFox.ConnectionRecovery;
import lu.torrarix.foza.SleepyFox.Logger;
import lu.torrarix.foza.SleepyFox.NetworkUtils;

public class ReconnectManager {
	public XMPushService service;
	public long lastAttemptTime;
	public int backoffMs;
	public int retryCount = 0;
	public static int MAX_DELAY_MS = 5 * 60 * 1000;
	public int failCount = 0;

	public ReconnectManager(XMPushService service) {
		this.backoffMs = 500;
		this.lastAttemptTime = 0L;
		this.service = service;
	}

	/**
	 * failCount above 8 gives 5 min, above 4 gives 60 to 180 s and above 1 gives 10 to 30 s; below
	 * that, never having connected returns 0, more than 5 min 10 s since the last connect resets
	 * the backoff to 1000 and returns 0, and otherwise the backoff is returned and grown by 1.5:
	 * from 1000 with retryCount 0 the calls give 1000, 1500, 2250, then 5 min.
	 */
	public final int nextDelay() {
		if (failCount > 8) {
			return MAX_DELAY_MS;
		}

		int baseDelay = 0;
		int delay = 0;
		double random = Math.random() * 2 + 1;
		if(failCount > 4){
			baseDelay = 60000;
		}else if(failCount > 1){
			baseDelay = 10 * 1000;
		}else{
			if (this.lastAttemptTime == 0L) {
				return delay;
			}
			long sinceLastAttempt = System.currentTimeMillis() - this.lastAttemptTime;
			if (sinceLastAttempt >= 5 * 60 * 1000 + 10 * 1000L) {
				backoffMs = 1000;
				retryCount = 0;
				return 0;
			} else {
				delay = this.backoffMs;
				if (delay >= MAX_DELAY_MS) {
					return delay;
				}
				retryCount += 1;
				if (retryCount >= 4) {
					delay = MAX_DELAY_MS;
				} else {
					this.backoffMs = (int) (this.backoffMs * 1.5D);
				}
				return delay;
			}
		}
		return (int) (baseDelay * random);

	}

	public void onConnected() {
		this.lastAttemptTime = System.currentTimeMillis();
		service.removeJobs(1);
		failCount = 0;
	}

	public void tryReconnect(boolean force) {
		if (this.service.shouldReconnect()) {
			if (force) {
				if (!this.service.hasJob(1)) {
					failCount += 1;
				}
				service.removeJobs(1);
				service.executeJob(service.new ConnectJob());
			} else if (!this.service.hasJob(1)) {
				int d = nextDelay();
				failCount += 1;
				Logger.info("schedule reconnect in " + d + "ms");
				this.service.executeJobDelayed(this.service.new ConnectJob(), d);
				// when reconnect fail for two times.
				if (failCount == 2) {
					if (NetworkUtils.isNetworkAvailable(service)) {
						ConnectionRecovery.refresh();
					}
				}
				if (failCount == 3) {
					ConnectionRecovery.reset();
				}

			}
		} else {
			Logger.warn("should not reconnect as no client or network.");
		}
	}
}
