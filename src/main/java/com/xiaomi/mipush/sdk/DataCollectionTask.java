/*
 * Runs DataCollectionManager's collection with PushManager.appContext, which must be set before
 * this task runs.
 */
package com.xiaomi.mipush.sdk;

import lu.torrarix.foza.SleepyFox.DataCollectionManager;

/**
 * Collects and uploads the device data, on the SDK's thread.
 */
public class DataCollectionTask implements Runnable {
    @Override
    public void run() {
        DataCollectionManager.getInstance().collect(PushManager.appContext);
    }
}
