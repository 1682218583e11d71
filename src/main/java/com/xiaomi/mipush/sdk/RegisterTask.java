/*
 * Keeps the registration arguments from when it was queued. When run, it passes them to
 * PushManager.registerPushWithCallback with a null fourth argument. PushManager.appContext is read
 * at run time, not when the task is built.
 */
package com.xiaomi.mipush.sdk;

/**
 * The registration that initPushApp queues on the SDK's thread.
 */
public class RegisterTask implements Runnable {
    public final String appId;
    public final String appKey;
    public final String metaString;
    public final PushManager.ResultCallback callback;

    public RegisterTask(String appId, String appKey, String metaString, PushManager.ResultCallback callback) {
        this.appId = appId;
        this.appKey = appKey;
        this.metaString = metaString;
        this.callback = callback;
    }

    @Override
    public void run() {
        PushManager.registerPushWithCallback(PushManager.appContext, appId, appKey, null, metaString, callback);
    }
}
